/*
 * Looks up Android resource ids by reflection on the app's generated R class and caches nonzero
 * results in a static map keyed by "type.name". setPackageName must run first, because the R class
 * is found by that package name.
 */
package com.rentadex.sdk.Util;

import java.util.HashMap;

public class ResourceHelper {

	public static String packageName = "";
	public static HashMap<String, Integer> idCache = new HashMap<String, Integer>(); 

	public static void setPackageName(String packageName) {
		ResourceHelper.packageName = packageName;
	}
	
	// 获取资源id
	public static int getResourceId(String className, String name) {
		String key = className + "." + name;
		Integer idInteger = ResourceHelper.idCache.get(key);

		// A cached zero counts as a miss. Failed lookups return 0 without caching, so they are
		// tried again on the next call.
		if (idInteger != null && idInteger != 0) {
			return idInteger;
		}
		int id = 0;

		try {
			Class<?> r = Class.forName(packageName + ".R");
			Class<?>[] classes = r.getClasses();

			for (int i = 0; i < classes.length; ++i) {
				// Nested classes are named like "pkg.R$layout", so the text after '$' is compared
				// with className, for example "layout".
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					Class<?> desireClass = classes[i];
					id = desireClass.getField(name).getInt(desireClass);
					idCache.put(key, id);
					break;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return id;
	}
}
