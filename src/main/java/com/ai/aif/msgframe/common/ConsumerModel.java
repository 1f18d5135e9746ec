/*
 * Wraps one RocketMQ topic with its configured tag and name-server address, and starts a push
 * consumer or a lite pull consumer on it, using the topic name as the consumer group too. Both
 * subscribe paths first turn class names into processor instances through newProcessors, then pass
 * every received message to each processor in turn through process. The consumer fields are set
 * only after start succeeds, and unsubscribe shuts down whichever of them is set.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes.Subscribe;

import java.util.Arrays;
import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费模型：一个物理队列（RocketMQ主题）及其标记，消费者组以物理队列命名
 */
public class ConsumerModel {
	private final static Logger log = LoggerFactory.getLogger(ConsumerModel.class);

	/**
	 * Serves as both the topic subscribed to and the consumer group name.
	 */
	private final String subject;
	/**
	 * Used only for lookups by tag; the subscribe methods filter by their own tags argument
	 * instead.
	 */
	private final String tag;
	private final String namesrvAddr;
	/**
	 * Null until a push subscription starts; it holds the latest started push consumer.
	 */
	private DefaultMQPushConsumer pushConsumer;
	private DefaultLitePullConsumer pullConsumer;

	public ConsumerModel(String subject, String tag, String namesrvAddr) {
		this.subject = subject;
		this.tag = tag;
		this.namesrvAddr = namesrvAddr;
	}

	/**
	 * Instantiates the named classes, or the configured implclass when none are named, then
	 * subscribes in push mode.
	 */
	public void pushSubscribe(String tags, Subscribe scribe, String... subclass) throws MsgFrameClientException {
		pushSubscribe(tags, scribe, newProcessors(scribe, subclass));
	}

	/**
	 * 推模式订阅，处理类抛出异常时消息稍后重新投递
	 */
	public void pushSubscribe(String tags, Subscribe scribe, final IConsumerProcessor... processors) throws MsgFrameClientException {
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(subject);
		consumer.setNamesrvAddr(namesrvAddr);
		// The whole batch shares one status: if the third of five messages fails, all five are
		// redelivered, including the two already processed.
		consumer.registerMessageListener(new MessageListenerConcurrently() {
			public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
				try {
					for (MessageExt msg : msgs) {
						process(msg, processors);
					}
					return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
				} catch (Exception e) {
					log.error("消息处理出现异常，稍后重新投递，subject={}", subject, e);
					return ConsumeConcurrentlyStatus.RECONSUME_LATER;
				}
			}
		});
		// subscribe must come before start; on failure the field below keeps its previous value.
		try {
			consumer.subscribe(subject, tags);
			consumer.start();
		} catch (MQClientException e) {
			throw new MsgFrameClientException("推模式订阅失败，subject=" + subject, e);
		}
		// Assigned after a successful start, so unsubscribe only ever reaches a consumer that
		// started.
		pushConsumer = consumer;
	}

	public void pullSubscribe(String tags, Subscribe scribe, String... subclass) throws MsgFrameClientException {
		pullSubscribe(tags, scribe, newProcessors(scribe, subclass));
	}

	/**
	 * 拉模式订阅，由一个线程在消费者运行期间拉取消息
	 */
	public void pullSubscribe(String tags, Subscribe scribe, final IConsumerProcessor... processors) throws MsgFrameClientException {
		// Final so that the polling thread below can use it.
		final DefaultLitePullConsumer consumer = new DefaultLitePullConsumer(subject);
		consumer.setNamesrvAddr(namesrvAddr);
		try {
			consumer.subscribe(subject, tags);
			consumer.start();
		} catch (MQClientException e) {
			throw new MsgFrameClientException("拉模式订阅失败，subject=" + subject, e);
		}
		pullConsumer = consumer;
		new Thread(new Runnable() {
			public void run() {
				// The loop ends once shutdown makes isRunning false, after the poll in progress
				// returns.
				while (consumer.isRunning()) {
					for (MessageExt msg : consumer.poll()) {
						// The try sits around each message, so one failure neither skips the rest
						// of the batch nor ends the thread; a failed message is only logged.
						try {
							process(msg, processors);
						} catch (Exception e) {
							log.error("消息处理出现异常，subject={}", subject, e);
						}
					}
				}
			}
		}, "pull-" + subject).start();
	}

	/**
	 * 停止该物理队列的消费者
	 */
	public void unsubscribe(String subject, String tag) {
		// Both kinds are checked, since a model may have started either or both.
		if (null != pushConsumer) {
			pushConsumer.shutdown();
		}
		if (null != pullConsumer) {
			pullConsumer.shutdown();
		}
	}

	/**
	 * 实例化消费处理类，未指定时使用订阅配置的implclass
	 */
	private static IConsumerProcessor[] newProcessors(Subscribe scribe, String... subclass) throws MsgFrameClientException {
		// Null or empty means one processor of the configured class, e.g. pushSubscribe("3", s)
		// yields a single implclass instance.
		if (null == subclass || 0 == subclass.length) {
			subclass = new String[] { scribe.getImplclass() };
		}
		IConsumerProcessor[] processors = new IConsumerProcessor[subclass.length];
		try {
			for (int i = 0; i < subclass.length; i++) {
				// Needs a public no-argument constructor; a class not implementing
				// IConsumerProcessor fails the cast, which is also wrapped with the full name
				// list.
				processors[i] = (IConsumerProcessor) Class.forName(subclass[i]).newInstance();
			}
		} catch (Exception e) {
			throw new MsgFrameClientException("实例化消费处理类出现异常：" + Arrays.toString(subclass), e);
		}
		return processors;
	}

	/**
	 * Processors run in array order; the first exception stops the rest for this message and
	 * propagates to the caller.
	 */
	private static void process(MessageExt msg, IConsumerProcessor... processors) throws Exception {
		for (IConsumerProcessor processor : processors) {
			processor.process(msg);
		}
	}

	public String getSubject() {
		return subject;
	}

	public String getTag() {
		return tag;
	}
}
