/*
 * Hook with a single warm-up step that may fail with a client exception.
 */
package com.ai.aif.msgframe.common.interfaces;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;

/**
 * 预热类，消费者进程订阅主题前执行
 */
public interface IWarmUpper {
	void warmup() throws MsgFrameClientException;
}
