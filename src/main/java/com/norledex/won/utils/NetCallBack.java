/*
 * An OkHttp Callback that only logs: a failed call logs its exception, and a response logs its
 * whole body.
 */
package com.norledex.won.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class NetCallBack implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        Log.e("NETERROR", e.toString());
    }

    /**
     * body().string() reads the whole body and closes it, so the body can be consumed only once.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // 注意，该回调是子线程，非ui线程，可以做些耗时操作但是不能更新ui，如果要更新ui，可以借助handler或activity的runOnUiThread（）函数。
        Log.i("NET RESULST", response.body().string());
    }
}
