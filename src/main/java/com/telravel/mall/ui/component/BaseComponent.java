/*
 * Static pushPage opens the ChildUI activity from the given context and passes the address as its
 * "url" extra.
 */
package com.telravel.mall.ui.component;

import android.content.Context;
import android.content.Intent;

import com.telravel.mall.ui.ChildUI;

public class BaseComponent {

    public static void pushPage(Context context,String url){
        Intent showIntent=new Intent(context,ChildUI.class);
        showIntent.putExtra("url",url);
        context.startActivity(showIntent);
    }
}
