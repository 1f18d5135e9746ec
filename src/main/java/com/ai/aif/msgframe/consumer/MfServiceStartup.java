/*
 * Starts consumers from configuration and returns a status string. An optional warm-up class named
 * in the global configuration runs first. Each configured Subscribe entry is then passed to
 * MfConsumerClient, either bound to the physical queues given after "-p" or filtered by topic-name
 * arguments. shutdown stops every consumer through MfConsumerClient.unsubscribe.
 */
package com.ai.aif.msgframe.consumer;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.interfaces.IWarmUpper;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.asiainfo.msgframe.Subscribes.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfServiceStartup {
	private final static ContainerModel CONTAINER = ContainerModel.getInstance();
	private final static Logger logger = LoggerFactory.getLogger(MfServiceStartup.class);
	/**
	 * Holds the arguments of the first main call, returned by getSubscribeArgs.
	 */
	private static String[] subscribeArgs=null;
	/**
	 * 订阅配置中的主题
	 * 
	 * 第二位参数为"-p"时，其后的参数作为物理队列订阅全部主题；
	 * 否则参数作为需订阅的主题名称列表，无参数时订阅全部主题
	 */
	public static String main(String... args) {
		// Later calls leave the stored arguments unchanged, though the new args still drive this
		// call.
		if(subscribeArgs==null){
			subscribeArgs=args;
		}
		if (null != CONTAINER.getCfg().getGlobalCfg().getWarmUpper()) {
			try {
				// Loaded by name and built through its no-argument constructor; the listed
				// failures are logged and startup continues.
				IWarmUpper warmUp = (IWarmUpper) Class.forName(CONTAINER.getCfg().getGlobalCfg().getWarmUpper()).newInstance();
				warmUp.warmup();
			} catch (InstantiationException e) {
				logger.error("初始实例化预热类出现异常，请检查预加载类配置是否正确", e);
			} catch (IllegalAccessException e) {
				logger.error("调用预热方法出现权限异常，请检查预热方法是否是public", e);
			} catch (ClassNotFoundException e) {
				logger.error("初始化时找不到预加载类，请检查预加载类配置是否正确", e);
			} catch (MsgFrameClientException e) {
				logger.error("初始化预热类时出现异常，请检查配置是否正确", e);
			}
		}
		Subscribe[] subscribeArray = CONTAINER.getCfg().getSubscribes().getSubscribeArray();
		// With no configured subscriptions, nothing is started and NO_SUBSCRIB_DESTINATION is
		// returned.
		if(null==subscribeArray||0==subscribeArray.length){
			logger.error("没有配置订阅主题");
			return "NO_SUBSCRIB_DESTINATION";
		}else{
			//订阅主题开始
			
			//广播模式 具体物理队列作为参数
			if(null!=args&&args.length>1&&"-p".equals(args[1])){
				// For args {"x","-p","Q1","Q2"}, every configured topic is subscribed on queues
				// [Q1,Q2]; args[0] is not read here.
				String[] physicalQueue = Arrays.copyOfRange(args, 2, args.length);//具体物理队列
				List<String> physicalQueueList=	Arrays.asList(physicalQueue);
				for (Subscribe scribe : subscribeArray) {
					// A failure on one topic is logged and the loop moves to the next topic.
					try {
						MfConsumerClient.subscribe(scribe.getSubDestination(), scribe.getTag(), scribe,physicalQueueList,scribe.getImplclass());
					} catch (Exception e) {
						logger.error("启动主题订阅进程时出现异常，subDestination={},tag={}", new Object[]{ scribe.getSubDestination(),
								scribe.getTag(), e });
					}
				}
			}else{
				//其他模式下参数为主题名称列表，为空时订阅全部主题
				List<String> argsList=new ArrayList<String>();
				if(null!=args){
					argsList=Arrays.asList(args);
				}
				for (Subscribe scribe : subscribeArray) {
					try {
						// For args {"T1"}, only entries whose subDestination is "T1" are
						// subscribed; null or empty args subscribe every entry.
						if(argsList.isEmpty()||argsList.contains(scribe.getSubDestination()))			
							MfConsumerClient.subscribe(scribe.getSubDestination(), scribe.getTag(), scribe,null,scribe.getImplclass());
					} catch (Exception e) {
						logger.error("启动主题订阅进程时出现异常，subDestination={},tag={}", new Object[]{ scribe.getSubDestination(),
								scribe.getTag(), e });
					}
				}
			}
			logger.error("消费者进程启动成功");
			// Returned even when individual subscriptions failed, because those failures are only
			// logged.
			return "START_SUCCESS";
		}
	}
	
	/**
	 * 关闭订阅队列进程
	 */
	public static void shutdown() throws MsgFrameClientException {
		// The null arguments don't matter, since unsubscribe stops every subscribed model
		// regardless.
		MfConsumerClient.unsubscribe(null,null);
		System.out.println("停止成功");
	}

	public static String[] getSubscribeArgs() {
		return subscribeArgs;
	}
	
}
