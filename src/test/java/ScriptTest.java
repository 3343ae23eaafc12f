import static org.junit.Assert.*;

import org.junit.Test;

/** Script logic and actors, run by ScriptActor.updateActors. */
public class ScriptTest {

    @Test
    public void variablesAndArithmetic()
    {
        Game.start();
        // Adding 0x40 to an opcode makes its value operand a variable id: 0x40 is opcode 0 reading
        // a variable, and 0x4a is opcode 10.
        Game.run(1, new int[] {
            3, 0, 0xe8, 0x03,   // 0: v0 = 1000
            0, 60, 7,           // 4: local 0 = 7
            0x40, 121, 60,      // 7: id 121 (global 60) = local 0
            10, 0, 5,           // 10: v0 += 5
            12, 60, 2,          // 13: local 0 -= 2
            23, 60, 3,          // 16: local 0 *= 3
            24, 0, 0,           // 19: v0 /= 0 leaves it
            24, 0, 5,           // 22: v0 /= 5
            30, 60, 2,          // 25: local 0 <<= 2
            31, 0, 1,           // 28: v0 >>= 1
            3, 1, 9, 0,         // 31: v1 = 9
            20, 1,              // 35: v1--
            63, 97, 1, 3,       // 37: v1 %= 3
            0x4a, 0, 1,         // 41: v0 += v1 (operand is a variable)
            3, 2, 0xfb, 0xff,   // 44: v2 = -5
            63, 76, 2,          // 48: v2 = abs(v2)
            21, 3,              // 51: v3 = compareResult
            0x40, 4, 60,        // 53: v4 = local 0
            17 });
        // v0 goes 1000 + 5 = 1005, the divide by 0 leaves it, / 5 = 201, >> 1 = 100, then + v1
        // gives 102. v1 goes 9 - 1 = 8, then % 3 = 2.
        assertEquals(102, Game.var(0));
        assertEquals(2, Game.var(1));
        assertEquals(5, Game.var(2));
        // compareResult keeps 102 from the add at 41, because the abs at 48 does not change it.
        assertEquals(102, Game.var(3));
        // Local 0 goes 7 - 2 = 5, * 3 = 15, << 2 = 60. Global 60 keeps the 7 copied before those
        // steps.
        assertEquals(60, Game.var(4));
        assertEquals(7, Game.var(60));
    }

    @Test
    public void comparesBranchesAndJumpTables()
    {
        Game.start();
        // Preset to -1 so the assertion shows the store at 13 was skipped.
        ScriptActor.variables[1] = -1;
        // Short jumps count from their offset byte: 12 + 5 = 17 and 37 + 4 = 41. Opcode 5 takes an
        // absolute little-endian address. Jump table entries count from the table start: 52 + 18 =
        // 70 for 11, and 80 + 8 = 88 for the default.
        Game.run(1, new int[] {
            3, 0, 5, 0,         // 0: v0 = 5
            6, 0, 5,            // 4: compareResult = v0 == 5
            2, 1, 5,            // 7: not taken
            1, 1, 5,            // 10: taken, to 17
            3, 1, 1, 0,         // 13: skipped
            14, 0, 6,           // 17: v0 < 6
            21, 2,              // 20: v2 = 1
            16, 0, 6,           // 22: v0 > 6
            21, 3,              // 25: v3 = 0
            8, 7,               // 27: compareResult = 7
            63, 18, 7, 36, 0,   // 29: equal: to 36
            17, 17,             // 34
            4, 4,               // 36: forward to 41
            17, 17, 17,         // 38
            5, 46, 0,           // 41: to 46
            17, 17,             // 44
            37, 11, 10, 0, 12, 0,       // 46: 11 in 10..12
            8, 0, 13, 0, 18, 0, 8, 0,   // 52: default, 10, 11, 12
            3, 4, 1, 0, 17,             // 60
            3, 4, 2, 0, 17,             // 65
            3, 4, 3, 0,                 // 70: entry 11
            37, 20, 10, 0, 12, 0,       // 74: 20 is out of range
            8, 0, 13, 0, 13, 0, 13, 0,  // 80
            3, 5, 7, 0, 17,             // 88: default
            3, 5, 9, 0, 17 });          // 93
        assertEquals(-1, Game.var(1));
        assertEquals(1, Game.var(2));
        assertEquals(0, Game.var(3));
        assertEquals(3, Game.var(4));
        assertEquals(7, Game.var(5));
    }

    @Test
    public void loopsAndCalls()
    {
        Game.start();
        Game.run(1, new int[] {
            3, 0, 0, 0,         // 0: v0 = 0
            3, 1, 3, 0,         // 4: v1 = 3
            22,                 // 8: loop start
            11, 0,              // 9: v0++
            20, 1,              // 11: v1--
            1, 0, 5,            // 13: v1 == 0: to 20
            13,                 // 16: back to the loop start
            17, 17, 17,         // 17
            7, 30, 0,           // 20: call 30
            0x40, 2, 3,         // 23: v2 = v3
            17, 17, 17, 17,     // 26
            3, 3, 42, 0,        // 30: v3 = 42
            15 });              // 34: return
        assertEquals(3, Game.var(0));
        assertEquals(0, Game.var(1));
        assertEquals(42, Game.var(2));
        // Once the loop and the call have both ended, the stack is empty again.
        assertEquals(0, ResourceManager.stackPointer);
    }

    @Test
    public void scriptMemoryTables()
    {
        Game.start();
        Game.run(1, new int[] {
            28, 0, 40, 0, 1,    // 0: v0 = 16-bit entry 1 at 40
            29, 1, 40, 0, 3,    // 5: v1 = byte 3 at 40
            38, -7, 40, 0, 0,   // 10: byte 0 at 40 = -7
            39, 5, 40, 0, 1,    // 15: 16-bit entry 1 at 40 = 5
            28, 2, 40, 0, 1,    // 20: v2 = entry 1
            29, 3, 40, 0, 0,    // 25: v3 = byte 0
            42, 4, 10, 0, 0, 0, // 30: v4 = 10 + 35
            17, 17, 17, 17,     // 36
            0x34, 0x12, 0x78, 0x56 });
        // Entries are little-endian, so bytes 0x78 and 0x56 at 42 give 0x5678. Bytes are read
        // signed, so the -7 written comes back as -7.
        assertEquals(0x5678, Game.var(0));
        assertEquals(0x56, Game.var(1));
        assertEquals(5, Game.var(2));
        assertEquals(-7, Game.var(3));
        assertEquals(45, Game.var(4));
    }

    @Test
    public void spawnDepthOrderAndRemoval()
    {
        Game.start();
        // Zeroed so the counts do not depend on what start left in them.
        ScriptActor.variables[20] = 0;
        ScriptActor.variables[21] = 0;
        Game.run(1, new int[] {
            49, 2, 20, 0,       // 0: actor 1 at 20, depth 2 << 16
            53, 30, 0,          // 4: actor 2 at 30, depth 0
            17,                 // 7
            3, 10, 2, 0,        // 8: v10 = 2
            45, 10,             // 12: target actor v10
            63, 27,             // 14: remove it
            17,                 // 16
            5, 16, 0,           // 17
            11, 20, 17, 50,     // 20: actor 1: v20++, then ends
            0, 0, 0, 0, 0, 0,
            11, 21, 17, 5, 30, 0 });  // 30: actor 2: v21++ each frame
        assertEquals(3, ScriptActor.actorCount);
        // Actor 0 leads the queue and the rest follow by depth: actor 2 at 0 comes before actor 1
        // at 2 << 16.
        assertEquals(0, ScriptActor.actorQueue[0]);
        assertEquals(2, ScriptActor.actorQueue[1]);
        assertEquals(1, ScriptActor.actorQueue[2]);
        Game.frames(2);
        assertNull(ScriptActor.actors[1]);
        assertNull(ScriptActor.actors[2]);
        // Actor 1 ends after its first frame. Actor 0 runs before actor 2 and removes it in the
        // second frame, so each counter stays 1.
        assertEquals(1, Game.var(20));
        assertEquals(1, Game.var(21));
    }

    @Test
    public void overlapTestAndTargetVariables()
    {
        Game.start();
        Game.run(2, new int[] {
            53, 40, 0,          // 0: actor 1 at 40
            34, 1, 0, 1, 0,     // 3: on tile (1, 1)
            17,                 // 8
            63, 12, 0,          // 9: overlap with frame 0
            21, 0,              // 12: v0 = compareResult
            63, 36, 1,          // 14: v1 = target actor
            3, 128, 77, 0,      // 17: its local 0 = 77
            0x40, 3, 128,       // 21: v3 = its local 0
            34, 5, 0, 5, 0,     // 24: on tile (5, 5)
            63, 12, 0,          // 29
            21, 4,              // 32
            63, 36, 5,          // 34
            17, 17, 17,         // 37
            34, 1, 0, 1, 0,     // 40: actor 1 on tile (1, 1)
            25, 0,              // 45: frame 0
            17,                 // 47
            0x40, 2, 60,        // 48: v2 = local 0
            17 });
        // Ids from 128 reach the target actor's locals, as 60 reaches the actor's own. Actor 1
        // reads the 77 at 48 in the second frame. With no overlap the target reads -1.
        assertEquals(1, Game.var(0));
        assertEquals(1, Game.var(1));
        assertEquals(77, Game.var(2));
        assertEquals(77, Game.var(3));
        assertEquals(0, Game.var(4));
        assertEquals(-1, Game.var(5));
    }
}
