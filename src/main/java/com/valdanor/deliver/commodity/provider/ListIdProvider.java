/*
 * Holds a list identifier that starts empty and is replaced each time generateListId runs; callers
 * read it through getListId. The id is the first 10 characters of a random UUID with its dashes
 * removed, or 10 random digits when that path fails.
 */
package com.valdanor.deliver.commodity.provider;

import android.text.TextUtils;

import com.melvetor.android.common.util.RandomUtils;
import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.tencent.mars.xlog.PLog;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class ListIdProvider {
	public static PatchInvoker patchInvoker;
	private String listId;

	public ListIdProvider() {
		if (PatchProxy.proxy(this, patchInvoker, false, 931).intercepted) {
			return;
		}
		this.listId = "";
	}

	/**
	 * Builds a new 10-character list id, falling back to random digits on failure.
	 */
	public void generateListId() {
		if (PatchProxy.proxy(this, patchInvoker, false, 934).intercepted) {
			return;
		}
		try {
			String uuid = UUID.randomUUID().toString();
			if (!TextUtils.isEmpty(uuid)) {
				uuid = uuid.replace("-", "");
				listId = uuid.length() > 10 ? uuid.substring(0, 10) : uuid;
			} else {
				// %010d zero-pads the random int, so 12345 becomes 0000012345 and this id also has
				// 10 characters.
				listId = String.format(Locale.US, "%010d", new Random().nextInt(Integer.MAX_VALUE));
			}
		} catch (Exception ex) {
			PLog.i("CommonListIdProvider", "");
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < 10; ++i) {
				builder.append(RandomUtils.getInstance().nextInt(10));
			}
			listId = builder.toString();
		}
	}

	public String getListId() {
		return listId;
	}
}
