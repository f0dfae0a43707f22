// Stand-in for FML's loading progress bars (Forge, not served by any registry).
package cpw.mods.fml.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ProgressManager
{
    private static final List<ProgressBar> bars = new ArrayList<ProgressBar>();

    public static ProgressBar push(String title, int steps)
    {
        ProgressBar bar = new ProgressBar(title, steps);
        bars.add(bar);
        return bar;
    }

    public static void pop(ProgressBar bar)
    {
        bars.remove(bar);
    }

    public static Iterator<ProgressBar> barIterator()
    {
        return Collections.unmodifiableList(bars).iterator();
    }

    public static class ProgressBar
    {
        private final String title;
        private final int steps;
        private int step;
        private String message;

        private ProgressBar(String title, int steps)
        {
            this.title = title;
            this.steps = steps;
        }

        /**
         * Real FML throws an IllegalStateException once step would exceed steps; this stub keeps
         * counting without any check.
         */
        public void step(String message)
        {
            step++;
            this.message = message;
            processWindowMessages();
        }

        // The host's window pump; StepTransformer hooks in right after this call.
        private static void processWindowMessages()
        {
        }
    }
}
