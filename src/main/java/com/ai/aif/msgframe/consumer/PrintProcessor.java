/*
 * Example processor that writes each message's tag and its body, decoded as UTF-8, to standard
 * output.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * 示例消费处理类：打印每条消息的标记和内容
 */
public class PrintProcessor implements IConsumerProcessor {
	public void process(MessageExt msg) throws Exception {
		System.out.println("tag=" + msg.getTags() + " body=" + new String(msg.getBody(), "UTF-8"));
	}
}
