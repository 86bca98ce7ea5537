/*
 * Called by executeTask on pool rejection; its exceptions are logged and ignored.
 */
package com.company.product.services.util.task;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.task.model.Task;

public interface TaskRejectionListener {
    void onTaskRejected(@N Task task, int rejectedCount);
}
