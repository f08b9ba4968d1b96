/*
 * Wraps executor tasks so they run with the submitting thread's Spring request attributes.
 * decorate runs on the submitting thread and captures the attributes there. The returned wrapper
 * binds them on the worker thread, runs the task, and resets them afterwards. When no request is
 * bound, the task is returned unwrapped.
 */
package com.valsalin.framework.excel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskDecorator;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * @Description: excel线程池任务包装器，主要是保证任务执行线程中访问到RequestContextHolder,目前只考虑了RequestAttributes传递丢失问题
 */
public class ContextCopyingDecorator implements TaskDecorator {

  private static final Logger log = LoggerFactory.getLogger(ContextCopyingDecorator.class);


  public ExcelThreadPoolTaskExecutor excelThreadPoolTaskExecutor;

  public static final String TASK_ID_NAME = "taskId";

  public ContextCopyingDecorator(ExcelThreadPoolTaskExecutor excelThreadPoolTaskExecutor) {
    this.excelThreadPoolTaskExecutor = excelThreadPoolTaskExecutor;
  }

  public ContextCopyingDecorator() {
  }

  @Override
  public Runnable decorate(Runnable runnable) {
    try {
      // 获取请求，没有请求上下文时抛出IllegalStateException，直接返回原任务
      RequestAttributes context = RequestContextHolder.currentRequestAttributes();

      // The captured attributes object is shared with the worker, not copied, so the task sees the
      // same request state as the caller.
      Runnable decorateRunnable = new Runnable() {
        @Override
        public void run() {
          // The reset in finally runs even if the task throws, so a pooled worker thread does not
          // keep this request bound for its next task.
          try {
            if (context != null) {
              RequestContextHolder.setRequestAttributes(context);

            }
            // 运行
            runnable.run();
          } finally {
            // 清理
            RequestContextHolder.resetRequestAttributes();
          }
        }
      };
      return decorateRunnable;
    } catch (IllegalStateException e) {
      return runnable;
    }
  }


}
