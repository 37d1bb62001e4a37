/*
 * Turns touches on a TextView into link callbacks. onTouchEvent records the widget and text of
 * each event, then hands the event to a GestureDetector. The detector's tap and long-press
 * handlers map the touch point to a character offset, look up a ClickableSpan there and pass the
 * span's text to the listener. A tap also classifies that text with Patterns. Because the widget
 * and buffer live in fields, the callbacks read whichever widget sent the latest event.
 */
package com.evrorex.googleinapp.billing;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Reports a tap on a link of a TextView with the link's text and kind, and a long press with the
 * pressed link's text. A touch outside every link reports empty text.
 */
public class TextViewClickMovement extends LinkMovementMethod
{
    public enum LinkType { EMAIL_ADDRESS, PHONE, WEB_URL, NONE }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String linkText, LinkType linkType);
        void onLongClick(String text);
    }

    private final GestureDetector gestureDetector;
    private TextView widget;
    private Spannable buffer;

    public TextViewClickMovement(OnTextViewClickMovementListener listener, Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down makes onTouchEvent report the gesture as handled, so
                // the TextView keeps passing the rest of its events here and a tap or long press
                // can be detected.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap off every link gives empty text, which matches none of the patterns, so
                // the listener is still called, with NONE.
                String linkText = linkTextAt(e);
                listener.onLinkClicked(linkText, linkType(linkText));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // No LinkType is worked out for a long press.
                listener.onLongClick(linkTextAt(e));
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Kept so that linkTextAt, which runs later from the detector's callbacks (a long press
        // fires after a delay), reads the widget and text of the latest touch.
        this.widget = widget;
        this.buffer = buffer;
        return gestureDetector.onTouchEvent(event);
    }

    private String linkTextAt(MotionEvent e) {
        // Turns the view-relative point into layout coordinates by removing padding and adding
        // scroll. For example, a touch at y 10 under 16 pixels of top padding, with the text
        // scrolled up by 40, looks up layout y 34.
        int x = (int) e.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) e.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        // The nearest character offset on that line is used, even when the touch lies past the end
        // of the line's text.
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        // When spans overlap at the offset, the first one returned is used.
        if (links.length == 0) return "";
        return buffer.subSequence(buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])).toString();
    }

    /**
     * The checks run in this order, so text that matches an email address is never reported as
     * PHONE or WEB_URL.
     */
    private static LinkType linkType(String linkText) {
        if (Patterns.EMAIL_ADDRESS.matcher(linkText).matches()) return LinkType.EMAIL_ADDRESS;
        if (Patterns.PHONE.matcher(linkText).matches()) return LinkType.PHONE;
        if (Patterns.WEB_URL.matcher(linkText).matches()) return LinkType.WEB_URL;
        return LinkType.NONE;
    }
}
