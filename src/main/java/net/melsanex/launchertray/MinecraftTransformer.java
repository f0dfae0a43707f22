/*
 * Patches the game class at load time so that OurFunctions.done() runs as startGame finishes. The
 * bytes are read into an ASM tree, a static call is inserted before every return of each method
 * whose name matches LauncherTray.getName's choice, and the tree is written back; other classes
 * pass through.
 */
package net.melsanex.launchertray;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class MinecraftTransformer implements IClassTransformer {

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass)
    {
        // Only Minecraft.startGame is patched; every other class is returned byte-for-byte unchanged.
        if (!transformedName.equals("net.minecraft.client.Minecraft"))
        {
            return basicClass;
        }

        ClassReader cr = new ClassReader(basicClass);
        ClassNode classNode = new ClassNode();
        cr.accept(classNode, 0);

        String startGame = LauncherTray.getName("startGame", "func_71384_a");
        for (MethodNode method : classNode.methods)
        {
            if (!method.name.equals(startGame)) continue;

            // Call OurFunctions.done() before each return, once loading has finished. toArray() is a
            // copy, so the list can be changed while it is walked.
            for (AbstractInsnNode instruction : method.instructions.toArray())
            {
                // IRETURN through RETURN are the six return opcodes, so every return type is
                // covered; ATHROW lies outside, so an exit by exception gets no call.
                if (instruction.getOpcode() >= Opcodes.IRETURN && instruction.getOpcode() <= Opcodes.RETURN)
                {
                    method.instructions.insertBefore(instruction, new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "net/melsanex/launchertray/OurFunctions", "done", "()V", false));
                }
            }
        }

        // Both flags make ASM recompute max stack and the stack map frames for the edited code
        // rather than keep the ones read in.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        classNode.accept(cw);
        return cw.toByteArray();
    }
}
