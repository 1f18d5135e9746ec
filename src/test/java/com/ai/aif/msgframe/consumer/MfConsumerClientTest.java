/*
 * Integration tests that start consumers through MfServiceStartup and MfConsumerClient, send
 * messages with a producer, and wait until process has added their bodies to a shared set. The
 * assertions cover startup return codes, the subscription map keyed by destination name, filtering
 * by queue and tag, warm-up order and shutdown. The After hook shuts everything down, so each test
 * starts with nothing subscribed.
 */
package com.ai.aif.msgframe.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.common.interfaces.IWarmUpper;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the broker of broker/start.sh. This class is also the processor and the warm-up class
 * that src/test/resources/msgframe.xml names; each test stops what it subscribed.
 */
public class MfConsumerClientTest implements IConsumerProcessor, IWarmUpper {
	private static final String NAME = MfConsumerClientTest.class.getName();
	/**
	 * Static because the consumer creates its own instances of this class by reflection;
	 * synchronized because consumer threads add while the test thread reads.
	 */
	private static final Set<String> RECEIVED = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Null means warm-up has not run; the warm-up test resets it first.
	 */
	private static Boolean nothingSubscribedAtWarmUp;
	private static DefaultMQProducer producer;

	public void process(MessageExt msg) {
		RECEIVED.add(new String(msg.getBody()));
	}

	public void warmup() {
		// Seeing an empty map here shows that warm-up ran before any topic was subscribed.
		nothingSubscribedAtWarmUp = MfConsumerClient.getSubscribeMap().isEmpty();
	}

	@BeforeClass
	public static void startProducer() throws Exception {
		producer = new DefaultMQProducer("test-producer");
		producer.setNamesrvAddr(ContainerModel.getInstance().getCfg().getGlobalCfg().getNamesrvAddr());
		producer.start();
		// creates the topics, so that consumers find their routes at once
		send("T_ORDER_3", "3");
		send("T_ORDER_4", "4");
		send("T_PULL", "p");
	}

	@After
	public void shutdown() throws Exception {
		MfServiceStartup.shutdown();
	}

	private static String send(String queue, String tag) throws Exception {
		// The random suffix makes each body unique, so a message left over from an earlier test
		// cannot satisfy a later wait.
		String body = queue + "-" + UUID.randomUUID();
		producer.send(new Message(queue, tag, body.getBytes()));
		return body;
	}

	private static boolean received(String body, long millis) throws InterruptedException {
		// Checks every 100 ms until the deadline, so 20000 ms gives about 200 checks; false on
		// timeout serves the negative checks that use 3000 ms.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (RECEIVED.contains(body)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startsEveryConfiguredTopic() throws Exception {
		assertEquals("START_SUCCESS", MfServiceStartup.main());
		// Keys are destination names, not the physical queue names.
		assertEquals(new HashSet<String>(Arrays.asList("ORDER", "PULL")), MfConsumerClient.getSubscribeMap().keySet());
		assertTrue(received(send("T_ORDER_3", "3"), 20000));
		assertTrue(received(send("T_ORDER_4", "4"), 20000));
	}

	@Test
	public void subscribesNamedTopicsOnlyAndPulls() throws Exception {
		MfServiceStartup.main("PULL");
		assertEquals(Collections.singleton("PULL"), MfConsumerClient.getSubscribeMap().keySet());
		assertTrue(received(send("T_PULL", "p"), 20000));
	}

	@Test
	public void consumesListedPhysicalQueuesOnly() throws Exception {
		// With -p only T_ORDER_4 is consumed, so the T_ORDER_3 message sent first must stay unseen
		// for 3 seconds.
		MfServiceStartup.main("X", "-p", "T_ORDER_4");
		String three = send("T_ORDER_3", "3");
		assertTrue(received(send("T_ORDER_4", "4"), 20000));
		assertFalse(received(three, 3000));
	}

	@Test
	public void runsWarmUpperFirstAndGoesOnWithoutIt() throws Exception {
		nothingSubscribedAtWarmUp = null;
		MfServiceStartup.main("PULL");
		assertEquals(Boolean.TRUE, nothingSubscribedAtWarmUp);
		// An unknown warm-up class must not stop startup; the change stays on the shared
		// configuration for the rest of the JVM.
		ContainerModel.getInstance().getCfg().getGlobalCfg().setWarmUpper("no.such.WarmUpper");
		assertEquals("START_SUCCESS", MfServiceStartup.main("NONE"));
	}

	@Test
	public void reportsMissingSubscribes() {
		Subscribes subscribes = ContainerModel.getInstance().getCfg().getSubscribes();
		// The copy is restored in finally so later tests see the configured subscribes again.
		Subscribes configured = (Subscribes) subscribes.copy();
		subscribes.setSubscribeArray(new Subscribes.Subscribe[0]);
		try {
			assertEquals("NO_SUBSCRIB_DESTINATION", MfServiceStartup.main());
		} finally {
			subscribes.set(configured);
		}
	}

	@Test
	public void subscribesWithClassNamesAndInstances() throws Exception {
		MfConsumerClient.subscribe("ORDER", "3", NAME);
		// Covers both overloads: a class name instantiated by the client, and a ready instance.
		MfConsumerClient.subscribe("ORDER", "4", new MfConsumerClientTest());
		assertTrue(received(send("T_ORDER_3", "3"), 20000));
		assertTrue(received(send("T_ORDER_4", "4"), 20000));
	}

	@Test
	public void refusesOverlappingTagsAndLogsUnknownTopics() {
		MfConsumerClient.subscribe("ORDER", "5||6", NAME);
		MfConsumerClient.subscribe("ORDER", "6", NAME);
		MfConsumerClient.subscribe("ORDER", "*", NAME);
		MfConsumerClient.subscribe("ORDER", "7", NAME);
		// "6" overlaps "5||6" and "*" overlaps every tag already held, so both are refused and
		// only "5||6" and "7" remain.
		assertEquals(new HashSet<String>(Arrays.asList("5||6", "7")), MfConsumerClient.getSubscribeMap().get("ORDER"));
		// An unknown topic is expected to be logged without an exception reaching the test.
		MfConsumerClient.subscribe("UNKNOWN", "1", NAME);
	}

	@Test
	public void keepsEveryTagOfConcurrentSubscribes() throws Exception {
		MfConsumerClient.subscribe("ORDER", "x", NAME);
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			final int n = i;
			threads[i] = new Thread(new Runnable() {
				public void run() {
					for (int t = 0; t < 100; t++) {
						MfConsumerClient.subscribe("ORDER", n + "-" + t, NAME);
					}
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// One initial tag plus 8 threads × 100 distinct tags gives 801; any lost concurrent update
		// would leave fewer.
		assertEquals(801, MfConsumerClient.getSubscribeMap().get("ORDER").size());
	}

	@Test
	public void findsConsumerModelsByTag() throws Exception {
		SubjectModel order = ContainerModel.getInstance().findDestination("ORDER");
		// "*" matches both ORDER queues.
		assertEquals(2, order.findConsumerModel(new String[] { "*" }).size());
		assertEquals("T_ORDER_4", order.findConsumerModel(new String[] { "4", "9" }).get(0).getSubject());
	}

	@Test
	public void shutdownStopsDelivery() throws Exception {
		MfServiceStartup.main("ORDER");
		assertTrue(received(send("T_ORDER_3", "3"), 20000));
		MfServiceStartup.shutdown();
		// After shutdown, a message sent to a queue that was consumed must not arrive within 3
		// seconds.
		assertFalse(received(send("T_ORDER_3", "3"), 3000));
	}
}
