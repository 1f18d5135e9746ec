/*
 * Starts and stops message consumers for configured topics. Each subscribe call first registers
 * its tags per topic through checkSubscribe, which rejects overlapping tags. It then resolves the
 * topic's SubjectModel, picks consumer models by physical queue or by tag, and finds the Subscribe
 * configuration for the topic. Each model gets a pull or push subscription and is added to a
 * shared static list, which unsubscribe walks to stop every consumer before clearing the tag
 * registry. MsgFrameClientException is logged rather than rethrown, so callers get no failure
 * signal.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.util.AmberUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;
import com.asiainfo.msgframe.Subscribes.Subscribe;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息服务-消费者组件
 */
public class MfConsumerClient {
	private final static Logger log = LoggerFactory.getLogger(MfConsumerClient.class);

	private final static ContainerModel CONTAINER = ContainerModel.getInstance();
	
	/**
	 * Topic name to the tag strings already subscribed on it; read and written by checkSubscribe
	 * and cleared by unsubscribe.
	 */
	private static volatile Map<String, Set<String>> SUBSCRIBE_MAP= new HashMap<String, Set<String>>();
	/**
	 * Copy-on-write list so unsubscribe can iterate while another thread's subscribe appends.
	 */
	private static List<ConsumerModel> modelList=new CopyOnWriteArrayList<ConsumerModel>();
	
	public static void subscribe(String topicName, String tags,String... subclass){
		// Null configuration and no physical queues, so the configuration is looked up by topic
		// name and models are chosen by tag.
		subscribe(topicName, tags, null, null,subclass);
	}
	
	/**
     * 订阅消息
     * 本方法用于订阅指定主题及标记的消息
     * 本方法方法可多次调用，订阅多个消息
     * 
     * 说明：订阅标记可以为多个，用"||"分隔
     * 例如： subscribe("PMCENTERTOPIC","3||4","11" )
     * 含义： 订阅消息队列PMCENTERTOPIC下标记为3或4的所有消息
     * @param  topicName      订阅主题的名称
     * @param  tags           订阅标记名称，多个标记名称用"||"隔开
     * @param  scribe         订阅配置，为空时按主题名称从配置中查找
     * @param  physicalQueue  指定的物理队列，为空时按订阅标记查找
     * @param  subclass       指定的消费处理类
     */
	public static void subscribe(String topicName, String tags, Subscribe scribe,List<String> physicalQueue,String... subclass) {
		AmberUtil.getIsconsumed().compareAndSet(false, true);//标记当前进程存在订阅
		if (StringUtils.isEmpty(tags)) {
			// "*" means every tag, and checkSubscribe treats it as overlapping any other tag on
			// the same topic.
			tags = "*";
		}
		log.info("开始订阅主题，主题名称：" + topicName + " 主题标记" + tags);
		try{
		List<ConsumerModel> models=null;
		// Tags are registered here, before the model lookup, so a later call with the same tags is
		// rejected even if this call finds no model.
		checkSubscribe(topicName,tags);
		SubjectModel subjectModel =CONTAINER.findDestination(topicName);
		//指定了物理队列时按物理队列查找消费模型
		if(null!=physicalQueue&&!physicalQueue.isEmpty()){
			models=subjectModel.findConsumerModel(physicalQueue);
		}else{
			// For example, "3||4" splits into ["3","4"].
			models=subjectModel.findConsumerModel(tags.split("\\|\\|"));
		}

		if (null != models  && !models.isEmpty()) {
			if(null==scribe){
				// The first configured entry whose subDestination equals topicName is used.
				Subscribes.Subscribe[] list = CONTAINER.getCfg().getSubscribes().getSubscribeArray();
				for (Subscribe s : list) {
					if (s.getSubDestination().equals(topicName)) {						
						scribe = s;
						break;
					}
				}
			}
			if (null != scribe) {
				// Only the consume type "pull" selects pull; any other value falls through to
				// push.
				if(scribe.getConsumeType().toString().equals("pull")){
					for(ConsumerModel model:models){
						model.pullSubscribe(tags, scribe, subclass);
						modelList.add(model);
					}
				}else{
					for(ConsumerModel model:models){
						model.pushSubscribe(tags, scribe, subclass);
						modelList.add(model);
					}
				}
				log.info("订阅主题成功，destination={},tags={}", topicName, tags);
				return;
			}
		}
		// Reached when no consumer model was found or no configuration entry matches the topic.
		log.error("警告：找不到主题的订阅信息，destination={},tags={}", topicName, tags);
		}catch(MsgFrameClientException e){
			// The exception is the last array element, so SLF4J logs its stack trace.
			log.error("订阅主题失败，destination={},tags={}",new Object[]{topicName,tags,e});
			return;
		}
	}
	
	/**
     * 订阅消息
     * 本方法用于订阅指定主题及标记的消息
     * 本方法方法可多次调用，订阅多个消息
     * 
     * 说明：订阅标记可以为多个，用"||"分隔
     * 含义： 订阅消息队列下标记为指定值的所有消息
     * @param  topicName      订阅主题的名称
     * @param  tags           订阅标记名称，多个标记名称用"||"隔开
     * @param  subclass       指定的消费处理类
     */
	public static void subscribe(String topicName, String tags, IConsumerProcessor... subclass) {
		// Same flow as the class-name overload, but it takes processor instances, always reads the
		// configuration, and always selects models by tag.
		AmberUtil.getIsconsumed().compareAndSet(false, true);//标记当前进程存在订阅
		if (StringUtils.isEmpty(tags)) {
			tags = "*";
		}
		log.info("开始订阅主题，主题名称：" + topicName + " 主题标记" + tags);
		try{
		checkSubscribe(topicName, tags);
		SubjectModel subjectModel =CONTAINER.findDestination(topicName);
		List<ConsumerModel> models=subjectModel.findConsumerModel(tags.split("\\|\\|"));
		
		if (null != models  && !models.isEmpty()) {
			Subscribe scribe = null;
			Subscribes.Subscribe[] list = CONTAINER.getCfg().getSubscribes().getSubscribeArray();
			for (Subscribe s : list) {
				if (s.getSubDestination().equals(topicName)) {						
					scribe = s;
					break;
				}
			}
			if (null != scribe) {
				if(scribe.getConsumeType().toString().equals("pull")){
					for(ConsumerModel model:models){
						model.pullSubscribe(tags, scribe, subclass);
						modelList.add(model);
					}
				}else{
					for(ConsumerModel model:models){
						model.pushSubscribe(tags, scribe, subclass);
						modelList.add(model);
					}
				}
				log.info("订阅主题成功，destination={},tags={}", topicName, tags);
				return;
			}
		}
		log.error("警告：找不到主题的订阅信息，destination={},tags={}", topicName, tags);
		}catch(MsgFrameClientException e){
			log.error("订阅主题失败，destination={},tags={}",new Object[]{topicName,tags,e});
			return;
		}
	}

	/**
	 * On a topic's first subscription the tag string is stored whole (for example "3||4" as one
	 * entry); later ones are stored tag by tag. Both forms are split when compared, so existing
	 * "3||4" against request "4" throws, as does existing "3" against request "*".
	 */
	private static synchronized void checkSubscribe(String topicName, String tags) throws MsgFrameClientException {
		if (!getSubscribeMap().containsKey(topicName)) {
			synchronized (getSubscribeMap()) {
				if (getSubscribeMap().containsKey(topicName)) {
					// Rerun so that a topic registered in the meantime goes through the overlap
					// check below instead of being overwritten.
					checkSubscribe(topicName,tags);
					return;
				}
				Set<String> s = new HashSet<String>();
				s.add(tags);
				getSubscribeMap().put(topicName, s);
			}
			return;
		}
		for (String existTags : getSubscribeMap().get(topicName)) {
			for (String t1 : existTags.split("\\|\\|")) {
				for (String t2 : tags.split("\\|\\|")) {
					if (t1.trim().equals(t2.trim()) || "*".equals(t1.trim())
							|| "*".equals(t2.trim())) {
						throw new MsgFrameClientException("存在互斥的订阅关系，队列名称：" + topicName
								+ " 请求的订阅关系:" + tags + " 存在的订阅关系:" + existTags);
					}
				}
			}
		}
		// Only reached when no tag overlapped, so each requested tag is added individually.
		for (String t2 : tags.split("\\|\\|")) {
			getSubscribeMap().get(topicName).add(t2);
		}
	}
	

	/**
	 * Both arguments are ignored: every subscribed model is stopped with its own subject and tag.
	 * Each model's exception is logged so the remaining models are still stopped.
	 */
	public static void unsubscribe(String topicName, String tags) {
		for(ConsumerModel model:modelList){
			try {
				model.unsubscribe(model.getSubject(), model.getTag());
			} catch (Exception e) {
				log.error("消费者停止出现异常", e);
			}
		}
		getSubscribeMap().clear();
	}
	
	public static void main(String... args) {
		MfServiceStartup.main(args);
	}

	protected static  Map<String, Set<String>> getSubscribeMap() {
		return SUBSCRIBE_MAP;
	}
}
