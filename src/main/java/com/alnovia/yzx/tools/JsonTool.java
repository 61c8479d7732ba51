/*
 * Static one-call wrappers over fastjson's JSON class: a bean or collection to JSON text, text to
 * one object of a class, and a JSON array to a list of that class.
 */
package com.alnovia.yzx.tools;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON conversions on fastjson. Beans go through their getters and setters. Text that is not
 * valid JSON for the class throws fastjson's JSONException; null or empty text gives null.
 */
public class JsonTool {
	public static String objectToJson(Object o) {
		return JSON.toJSONString(o);
	}

	public static <T> T jsonToObj(String json, Class<T> clz) {
		return JSON.parseObject(json, clz);
	}

	public static <T> List<T> jsonToListObj(String json, Class<T> clz) {
		return JSON.parseArray(json, clz);
	}
}
