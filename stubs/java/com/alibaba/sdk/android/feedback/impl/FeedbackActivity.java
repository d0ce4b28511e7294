/*
 * Stand-in for the feedback screen of Alibaba's feedback SDK, which no registry serves: a plain
 * form (feedback text, contact, submit). A submitted entry is appended to feedback.txt in the app's
 * files dir (one tab-separated line: time, contact, text) and the screen closes; empty text is
 * refused with a toast.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Builds the form in code. Submit trims both fields and turns tabs, and newlines in the text, into
 * spaces so each entry stays one line; the screen closes only after the UTF-8 append succeeds,
 * while a write error shows a toast and leaves the form open.
 */
public class FeedbackActivity extends Activity {
    public static final String FEEDBACK_FILE = "feedback.txt";
    private static final String TAG = "feedback-stub";

    private EditText mEtContent;
    private EditText mEtContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(30, 30, 30, 30);
        root.setBackgroundColor(Color.WHITE);
        TextView tvTitle = new TextView(this);
        tvTitle.setText("意见反馈");
        tvTitle.setTextSize(20);
        tvTitle.setTextColor(Color.BLACK);
        root.addView(tvTitle);
        mEtContent = new EditText(this);
        mEtContent.setHint("请描述您遇到的问题或建议");
        mEtContent.setMinLines(4);
        root.addView(mEtContent);
        mEtContact = new EditText(this);
        mEtContact.setHint("联系方式（选填）");
        root.addView(mEtContact);
        Button btnSubmit = new Button(this);
        btnSubmit.setText("提交");
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        root.addView(btnSubmit);
        setContentView(root);
    }

    private void submit() {
        String content = mEtContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        String contact = mEtContact.getText().toString().trim();
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(new File(getFilesDir(), FEEDBACK_FILE), true), "UTF-8");
            out.write(System.currentTimeMillis() + "\t" + contact.replace('\t', ' ') + "\t"
                    + content.replace('\t', ' ').replace('\n', ' ') + "\n");
        } catch (IOException e) {
            Log.w(TAG, "cannot save feedback", e);
            Toast.makeText(this, "提交失败", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        Toast.makeText(this, "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
        finish();
    }
}
