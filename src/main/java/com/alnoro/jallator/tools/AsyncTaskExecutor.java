package com.alnoro.jallator.tools;

import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;

/**
 * TaskExecutor under the name the older picker uses.
 */
public class AsyncTaskExecutor extends TaskExecutor {
}
