/*
 * Checked exception for message-client failures, carrying a message and, where one exists, the
 * underlying cause.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 消息服务客户端异常
 */
public class MsgFrameClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public MsgFrameClientException(String message) {
		super(message);
	}

	public MsgFrameClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
