/*
 * Writes a thread dump restricted to threads that are RUNNABLE and have at least one frame whose
 * class name starts with the given prefix. The timestamp line comes first; then each kept thread
 * gets a header with its quoted name, its state and an optional CPU time, followed by its frames.
 */
package com.company.product.utils.thread;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.function.LongFunction;

public class ThreadUtils {

    /**
     * Prints the stack of every running thread that is in the given package, with its CPU time rendered by the renderer.
     */
    public static void dumpStackForRunningThreads(PrintStream out, String packageFilter, LongFunction<String> durationRenderer,
                                                  String timestamp) {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        out.println(timestamp);
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();
            if (thread.getState() != Thread.State.RUNNABLE || !isInPackage(stack, packageFilter)) {
                continue;
            }
            // getThreadCpuTime gives -1 when measuring is unsupported or disabled, or when the
            // thread has ended, and then the cpu part is left out; nanoseconds become milliseconds
            // before rendering, so 2,500,000,000 ns is passed as 2500.
            long cpuNanos = threadBean.isThreadCpuTimeSupported() ? threadBean.getThreadCpuTime(thread.getId()) : -1;
            out.println("\"" + thread.getName() + "\" " + thread.getState()
                    + (cpuNanos >= 0 ? " cpu " + durationRenderer.apply(cpuNanos / 1_000_000) : ""));
            for (StackTraceElement element : stack) {
                out.println("\tat " + element);
            }
        }
    }

    private static boolean isInPackage(StackTraceElement[] stack, String packageFilter) {
        for (StackTraceElement element : stack) {
            if (element.getClassName().startsWith(packageFilter)) {
                return true;
            }
        }
        return false;
    }
}
