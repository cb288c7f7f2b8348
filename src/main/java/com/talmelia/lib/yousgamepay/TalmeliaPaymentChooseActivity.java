package com.talmelia.lib.yousgamepay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talmelia.MyAnimalIslandU6.R;
import com.talmelia.lib.MyStoreHelper;
import com.talmelia.lib.ServerPurchaseStore;

/**
 * Lets the player choose Alipay or WeChat Pay for the store's pending SKU, then opens the pay
 * screen.
 */
public class TalmeliaPaymentChooseActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_choose);
        findViewById(R.id.alipay).setOnClickListener(this);
        findViewById(R.id.wxpay).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 1: alipay, 2: wxpay
        ((ServerPurchaseStore) MyStoreHelper.mStore).setMode(v.getId() == R.id.wxpay ? 2 : 1);
        startActivity(new Intent(this, TalmeliaPayActivity.class));
        finish();
    }
}
