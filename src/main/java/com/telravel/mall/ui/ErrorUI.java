/*
 * Shows the message from the "errormsg" extra in the error screen's text view; a null or blank
 * message leaves the layout's own text in place.
 */
package com.telravel.mall.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.telravel.mall.R;
import com.telravel.mall.ui.base.BaseUI;
import com.telravel.mall.util.StringUtils;

/**
 * 错误界面
 */
public class ErrorUI extends BaseUI {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		
		initParams();
		initViews();
	}
	
	TextView errorTv;
	
	String errorMsg = "";
	
	public void initParams(){
		errorMsg = getIntent().getStringExtra("errormsg");
	}
	
	public void initViews(){
		errorTv = (TextView) findViewById(R.id.error_tv);
		if(StringUtils.isNotBlank(errorMsg)){
			errorTv.setText(errorMsg);
		}
	}

}
