/*
 * Looks up resource ids by name at run time in the calling context's own package, with one helper
 * per resource type (layout, id, string, drawable, anim, style, array), so code can reach
 * resources without compile-time R references.
 */
package com.evvonix.rechargelibrary.util;

import android.content.Context;

public class CPResourceUtil {
	
	public static int getLayoutId(Context context, String layoutName) {

		// Resources.getIdentifier returns 0 when no resource of that name and type exists in the
		// package, so callers must check for 0 before using the id; the same holds for every
		// helper below.
		return context.getResources().getIdentifier(layoutName, "layout",
				context.getPackageName());

	}

	public static int getId(Context context, String id) {

		return context.getResources().getIdentifier(id, "id",
				context.getPackageName());

	}

	public static int getStringId(Context context, String id) {

		return context.getResources().getIdentifier(id, "string",
				context.getPackageName());

	}

	public static int getDrawableId(Context context, String id) {
		return context.getResources().getIdentifier(id, "drawable",
				context.getPackageName());

	}

	public static int getDrawableImgId(Context context, String id) {
		// Same lookup as getDrawableId, but any exception thrown during the lookup is also turned
		// into 0, so the caller sees a single failure value.
		int imgId = 0;

		try {
			imgId = context.getResources().getIdentifier(id, "drawable",
					context.getPackageName());
		} catch (Exception e) {
			
			imgId=0;
		}

		return imgId;

	}

	public static int getAnimId(Context context, String animId) {
		return context.getResources().getIdentifier(animId, "anim",
				context.getPackageName());

	}

	public static int getStyleId(Context context, String styleId) {
		return context.getResources().getIdentifier(styleId, "style",
				context.getPackageName());
	}
	
	public static int getArrayId(Context context, String arrayId) {
		return context.getResources().getIdentifier(arrayId, "array",
				context.getPackageName());

	}

}
