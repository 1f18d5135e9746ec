/*
 * Holds one ConsumerModel per queue of a destination, in configuration order. Both lookups build a
 * new list, leaving the stored models unchanged.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.asiainfo.msgframe.MsgframeDocument.Msgframe.Destinations.Destination;
import com.asiainfo.msgframe.MsgframeDocument.Msgframe.Destinations.Destination.Queue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 主题模型：主题下的每个物理队列对应一个消费模型
 */
public class SubjectModel {
	private final List<ConsumerModel> models = new ArrayList<ConsumerModel>();

	public SubjectModel(Destination destination, String namesrvAddr) {
		for (Queue queue : destination.getQueueArray()) {
			models.add(new ConsumerModel(queue.getName(), queue.getTag(), namesrvAddr));
		}
	}

	/**
	 * 按物理队列名称查找消费模型
	 */
	public List<ConsumerModel> findConsumerModel(List<String> physicalQueue) {
		List<ConsumerModel> list = new ArrayList<ConsumerModel>();
		for (ConsumerModel model : models) {
			// Exact name match; an empty name list yields an empty result.
			if (physicalQueue.contains(model.getSubject())) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * 按订阅标记查找消费模型，标记为"*"时返回全部
	 */
	public List<ConsumerModel> findConsumerModel(String[] tags) {
		List<String> tagList = Arrays.asList(tags);
		List<ConsumerModel> list = new ArrayList<ConsumerModel>();
		for (ConsumerModel model : models) {
			// A "*" anywhere in the array matches every model; otherwise tags compare as whole
			// strings, so for models tagged "3" and "4", {"4", "9"} returns only the "4" model and
			// "5||6" never matches "5".
			if (tagList.contains("*") || tagList.contains(model.getTag())) {
				list.add(model);
			}
		}
		return list;
	}
}
