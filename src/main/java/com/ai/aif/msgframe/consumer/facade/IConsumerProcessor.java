/*
 * Callback for subscribed messages; exceptions thrown reach the consumer, which handles them.
 */
package com.ai.aif.msgframe.consumer.facade;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * 消费处理类，订阅收到的每条消息交由其处理
 */
public interface IConsumerProcessor {
	void process(MessageExt msg) throws Exception;
}
