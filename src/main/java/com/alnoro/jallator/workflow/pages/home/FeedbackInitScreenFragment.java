/*
 * Shows a screen with two buttons, mail and chat. The mail button opens FeedbackMailActivity with
 * a fade-in, and the chat button opens FeedbackLiveChatActivity. Each click first checks that the
 * fragment is still attached to an activity, because a click can arrive after detach and the
 * intent needs a context. release does nothing here.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alnoro.jallator.FBYBaseFragment;
import com.zalrolix.fptiles.ww.R;

public class FeedbackInitScreenFragment extends FBYBaseFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feedback_init_screen, container, false);

        // The same variable is reused for the chat button after the mail listener is attached.
        Button mBtn = view.findViewById(R.id.iv_mail);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    final Intent intent = new Intent(getActivity(), FeedbackMailActivity.class);
                    startActivity(intent);
                    // The transition is set on the host activity right after the start call, so
                    // the mail screen fades in over an unanimated exit.
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            }
        });
        mBtn = view.findViewById(R.id.iv_chat);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    final Intent intent = new Intent(getActivity(), FeedbackLiveChatActivity.class);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void release() {

    }
}
