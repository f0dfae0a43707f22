/*
 * Rewrites ProgressManager$ProgressBar as it loads so the tray receives progress. In each method
 * named step it finds the first call to a method named processWindowMessages and inserts a static
 * call to OurFunctions.step right after it. All other classes pass through unchanged. Insertions
 * are collected during the scan and applied afterwards, which keeps the instruction list unchanged
 * while it is being walked.
 */
package net.melsanex.launchertray;

import com.google.common.collect.ArrayListMultimap;

import java.util.ListIterator;

import net.minecraft.launchwrapper.IClassTransformer;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class StepTransformer implements IClassTransformer {

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass)
    {
        if (!transformedName.equals("cpw.mods.fml.common.ProgressManager$ProgressBar"))
        {
            return basicClass;
        }

        ClassReader cr = new ClassReader(basicClass);
        ClassNode classNode = new ClassNode();
        cr.accept(classNode, 0);

        ArrayListMultimap<MethodNode, Pair<AbstractInsnNode, AbstractInsnNode>> replacements = ArrayListMultimap.create();

        for (MethodNode method : classNode.methods)
        {
            // Only the name is checked, so every step overload is scanned.
            if (!method.name.equals("step")) continue;

            ListIterator<AbstractInsnNode> it = method.instructions.iterator();
            while (it.hasNext())
            {
                AbstractInsnNode instruction = it.next();

                if (instruction instanceof MethodInsnNode)
                {
                    MethodInsnNode methodInstruction = (MethodInsnNode)instruction;

                    // Call OurFunctions.step() right after processWindowMessages
                    if (methodInstruction.name.equals("processWindowMessages"))
                    {
                        // Inserting before the following node places the new call immediately
                        // after processWindowMessages. A call that was the method's last
                        // instruction would make next() throw.
                        AbstractInsnNode insertLoc = it.next();
                        replacements.put(method, new ImmutablePair<>(insertLoc,
                                new MethodInsnNode(Opcodes.INVOKESTATIC, "net/melsanex/launchertray/OurFunctions", "step",
                                        "()V", false)));
                        // Only the first matching call in each method gets the hook.
                        break;
                    }
                }
            }


        }

        replacements.asMap().forEach((methodNode, pairs) ->
                pairs.forEach(replacement ->
                        methodNode.instructions.insertBefore(replacement.getLeft(), replacement.getRight())
                )
        );

        // Max stack and stack map frames are recomputed because the inserted instruction changes
        // the method body.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        classNode.accept(cw);
        return cw.toByteArray();
    }
}
