package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONObject;

/**
 * A banner line whose text and link come from the server's banner JSON: under the given key an
 * object with "text" (may hold simple HTML), "link" and "link_type" ("po" opens a promo overlay,
 * anything else a web page). Without text the banner hides itself.
 */
public class LiveText extends AppCompatTextView {

    public enum LinkType {
        TYPE_PO, TYPE_WEB
    }

    public interface OnLinkClickListener {
        void onLinkClick(String url, LinkType type);
    }

    private String link;
    private LinkType linkType = LinkType.TYPE_WEB;
    private OnLinkClickListener linkClickListener;

    public LiveText(Context context) {
        super(context);
    }

    public LiveText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContent(JSONObject json, String key) {
        JSONObject banner = json == null ? null : json.optJSONObject(key);
        String text = banner == null ? "" : banner.optString("text");
        if (TextUtils.isEmpty(text)) {
            setVisibility(View.GONE);
            link = null;
            return;
        }
        setText(Html.fromHtml(text));
        link = banner.optString("link", null);
        linkType = "po".equalsIgnoreCase(banner.optString("link_type")) ? LinkType.TYPE_PO : LinkType.TYPE_WEB;
        setVisibility(View.VISIBLE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkClickListener != null && !TextUtils.isEmpty(link)) {
                    linkClickListener.onLinkClick(link, linkType);
                }
            }
        });
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        linkClickListener = listener;
    }
}
