/*
 * Splits a list into contiguous chunks, one task per chunk, on a fixed pool of threadCount
 * threads. The pool is created for each call and shut down when the call ends.
 */
package kd.fi.cas.compare.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 多线程批量操作：the list is cut into one chunk per thread, the chunks run in parallel, and their results are joined
 * in the order of the input.
 */
public class MultiThreadOperationExecutor {

    /**
     * 批量操作
     */
    public interface MultiThreadOperation<T, R> {
        List<R> doOperation(List<T> dataList);
    }

    /**
     * The chunk size is the ceiling of size / threadCount: 10 items on 3 threads give chunk 4 and
     * parts [0,4), [4,8), [8,10). An empty list submits no task and returns an empty list.
     */
    public <T, R> List<R> doBatchOperation(List<T> dataList, int threadCount, MultiThreadOperation<T, R> operation) {
        int chunk = (dataList.size() + threadCount - 1) / threadCount;
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        try {
            List<Future<List<R>>> futures = new ArrayList<>(threadCount);
            for (int from = 0; from < dataList.size(); from += chunk) {
                // Each part is a subList view of the input, so the input must not be structurally
                // changed until all tasks finish.
                List<T> part = dataList.subList(from, Math.min(dataList.size(), from + chunk));
                futures.add(executor.submit(() -> operation.doOperation(part)));
            }
            List<R> result = new ArrayList<>(dataList.size());
            for (Future<List<R>> future : futures) {
                // Results are collected in submission order, so they follow the input order; get
                // blocks, and the first failed task stops the collection.
                result.addAll(future.get());
            }
            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // Wraps the task's own exception instead of the ExecutionException.
            throw new IllegalStateException(e.getCause());
        } finally {
            // shutdown takes no new tasks but does not stop tasks that are already running, such
            // as the remaining chunks after a failure.
            executor.shutdown();
        }
    }
}
