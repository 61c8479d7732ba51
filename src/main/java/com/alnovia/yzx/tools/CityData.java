/*
 * Lazily builds a static ordered map from province to its list of regions and serves it through
 * three accessors, each of which calls init first while the map is still null.
 */
package com.alnovia.yzx.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class CityData {
	private static LinkedHashMap<String,List<String>> map;
	public static LinkedHashMap<String, List<String>> getMap(){
		if(map != null){
			return map;
		}else{
			init();
			return map;
		}
	}
	/**
	 * Copies the keys in insertion order into a new list; after init the method calls itself once,
	 * and that call takes the first branch.
	 */
	public static List<String> getProvinces(){
		if(map != null){
			List<String> list = new ArrayList<String>();
			Set<String> set = map.keySet();
			for (String str : set) {
				list.add(str);
			}
			return list;
		}else{
			init();
			return getProvinces();
		}
	}
	public static List<String> getRegionByProvince(String province){
		if(map != null){
			// Returns null for a province that is not a key.
			return map.get(province);
		}else{
			init();
			return getRegionByProvince(province);
		}
	}
	private static void init(){
		if(map == null){
			map = new LinkedHashMap<String, List<String>>();
		}
		ArrayList<String> rlist = new ArrayList<String>();
		rlist.add("北京");
		map.put("北京", rlist);
	}
}
