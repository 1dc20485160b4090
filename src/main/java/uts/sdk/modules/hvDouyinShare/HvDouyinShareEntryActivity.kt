/*
 * Receives Douyin's return intent after a share and forwards the outcome, with its trimmed state
 * string, to HvDouyinShareNative.handleShareCallback before closing. The Douyin SDK parses the
 * intent and replies through onResp, onReq or onErrorIntent. If it cannot, the activity reports a
 * null response itself.
 */
package uts.sdk.modules.hvDouyinShare

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory

internal class HvDouyinShareEntryActivity : Activity(), IApiEventHandler {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val api = DouYinOpenApiFactory.create(this)
		// A true result means the SDK dispatched to a handler below, which reports and finishes,
		// so returning avoids a second report.
		if (api != null && api.handleIntent(intent, this)) {
			return
		}
		HvDouyinShareNative.handleShareCallback(this, null, intent?.getStringExtra("_aweme_open_sdk_params_state")?.trim() ?: "")
		finish()
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		// Stores the new intent so that later getIntent calls return it.
		setIntent(intent)
		val api = DouYinOpenApiFactory.create(this)
		if (api != null && api.handleIntent(intent, this)) {
			return
		}
		HvDouyinShareNative.handleShareCallback(this, null, intent?.getStringExtra("_aweme_open_sdk_params_state")?.trim() ?: "")
		finish()
	}

	override fun onReq(req: BaseReq?) {
		// Requests are not reported; the activity only closes.
		finish()
	}

	override fun onResp(resp: BaseResp?) {
		// Only a Share.Response supplies a state; any other response passes an empty string.
		HvDouyinShareNative.handleShareCallback(this, resp, (resp as? Share.Response)?.state?.trim() ?: "")
		finish()
	}

	override fun onErrorIntent(intent: Intent?) {
		HvDouyinShareNative.handleShareCallback(this, null, intent?.getStringExtra("_aweme_open_sdk_params_state")?.trim() ?: "")
		finish()
	}
}
