package com.talmelia.MyAnimalIslandU6.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talmelia.lib.Helper;
import com.talmelia.lib.yousgamepay.TalmeliaPayActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this activity with its answer to a pay request; the answer goes back to the pay
 * screen through TalmeliaPayActivity.onNewIntent.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Helper.getWechatAppID());
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent(this, TalmeliaPayActivity.class);
            intent.putExtra("mode", TalmeliaPayActivity.MODE_WXPAY_RESULT);
            intent.putExtra("wxpayRespCode", resp.errCode);
            startActivity(intent);
        }
        finish();
    }
}
