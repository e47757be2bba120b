/*
 * Renders a cursor of chat messages as list rows. bindView turns the current cursor row into a
 * Message and caches the row's view lookups in a ViewHolder stored as the view tag. It then sends
 * invite, join and leave events, unsent-message errors and other errors to a compact info row, and
 * every other message through bindMessage, which draws a chat bubble. getItemViewType splits rows
 * along the same lines into four recycling types, so a recycled view is only handed back for the
 * same kind of row. The adapter shares state across rows: parentWidth from newView caps bubble
 * text width, and myUserId from updatePositions decides which messages count as the user's own.
 */
package com.norberen.messenger.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norberen.messenger.android.util.ColorAssigner;
import com.norberen.messenger.android.database.Message;
import com.norberen.messenger.android.database.MessageType;
import com.norberen.messenger.android.database.MessengerDatabase;
import com.norberen.messenger.android.preferences.AppPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class MessageAdapter extends CursorAdapter {
  private Context context;
  /**
   * One ColorAssigner per conversation id, created on first use in getSenderColor and never
   * cleared, so a sender keeps the same color while this adapter lives.
   */
  private final HashMap<Integer, ColorAssigner> senderColorCache;
  /**
   * Stays 0 until newView sees a non-null parent; while it is 0, bindMessage leaves the text's
   * maximum width untouched.
   */
  private int parentWidth = 0;
  private MessageUpdateListener longClickListener;
  private AppPreferences preferences;
  /**
   * First unread row position from updatePositions, or -1 when the conversation has none.
   */
  private int unreadPosition;
  /**
   * Compared with each message's sender id; it remains 0 until updatePositions has run, so it
   * should be called before rows are bound.
   */
  private int myUserId;
  /**
   * Restored on recycled rows in bindView, because getSenderColor recolors messageFrom only for
   * normal group messages and that color would otherwise carry over to the next row bound into the
   * view.
   */
  private int defaultFromColor;

  public MessageAdapter(Context context, Cursor c, MessageUpdateListener listener) {
    // The false flag turns off automatic requery, so the owner must supply a fresh cursor when
    // data changes.
    super(context, c, false);

    longClickListener = listener;

    this.context = context;
    preferences = AppPreferences.getInstance(context);

    defaultFromColor = context.getResources().getColor(R.color.default_from_message_color);
        
    senderColorCache = new HashMap<Integer, ColorAssigner>();
  }

  /**
   * Looks up the conversation's assigner, creating it on a miss, then maps the sender id to a
   * color resource. For example, two messages in conversation 5 from sender 12 go through the same
   * assigner.
   */
  private int getSenderColor(Message m) {
    int conversationId = m.getConversationId();
    ColorAssigner ca = senderColorCache.get(conversationId);
    if (ca == null) {
      ca = new ColorAssigner();
      senderColorCache.put(conversationId, ca);
    }
    return mContext.getResources().getColor(ca.getColorResource(m.getFromId()));
  }

  /**
   * Returns null for a null type or any type not listed, which clears the image when passed to
   * setImageDrawable.
   */
  private Drawable getStatusIcon(MessageType messageType) {
    Drawable icon = null;

    if (messageType != null) {
      switch (messageType) {

      case Broadcast:
        icon = context.getResources().getDrawable(R.drawable.bcast_icon_left);
        break;
      case SystemBroadcast:
        icon = context.getResources().getDrawable(R.drawable.bcast_icon_left);
        break;
      case ErrorMessageNotSent:
      case Error:
      case ErrorUndeliverable:
        icon = context.getResources().getDrawable(R.drawable.error);
        break;
      default:
        break;

      }
    }
    return icon;
  }

  /**
   * With longFormat true the result is always the localized long date plus the time. Otherwise it
   * is the time alone when the message falls on today's calendar day in the default zone. A
   * message from 23:50 yesterday viewed at 00:05 today therefore still shows its date.
   */
  private String formatTimestamp(Message message, boolean longFormat) {
    DateFormat dfDate = android.text.format.DateFormat.getLongDateFormat(context);
    dfDate.setTimeZone(TimeZone.getDefault());
    DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(context);
    dfTime.setTimeZone(TimeZone.getDefault());
    Date created = new Date(message.getTimestamp());

    String timestamp = "";
    String time = dfTime.format(created);
    String date = dfDate.format(created);
    String dateTime = date + " " + time;
    timestamp = time;

    Date now = new Date();
    if (longFormat) {
      timestamp = dateTime;
    } else if (created.getYear() != now.getYear() || created.getMonth() != now.getMonth() || created.getDate() != now.getDate()) {
      // Include the date if the message is not from the same day.
      timestamp = dateTime;
    }

    return timestamp;
  }

  private void bindMessage(View view, ViewHolder vh, Context context, Cursor cursor, final Message message, int position) {
    // Cleared first so a recycled view never briefly keeps the previous row's text.
    vh.messageText.setText("");
    final boolean isMyMessage = message.getFromId() == myUserId;

    vh.groupInfoLayout.setVisibility(View.GONE);
    // Header text always uses the long date and time form, with the group label in front for group
    // messages.
    if (needsSenderHeader(position, message)) {
      String msgHeaderText = formatTimestamp(message, true);
      if (message.isGroup()) {
        msgHeaderText = this.context.getResources().getString(R.string.group_conversation) + " " + msgHeaderText;
      }

      vh.messageHeaderText.setText(msgHeaderText);
      // Layout params are rebuilt on each bind so the header spans the full row width.
      vh.messageHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      vh.messageHeaderText.setVisibility(View.VISIBLE);
      vh.messageHeaderLayout.setVisibility(View.VISIBLE);
    } else {
      vh.messageHeaderText.setText("");
      vh.messageHeaderLayout.setVisibility(View.GONE);
      vh.messageHeaderText.setVisibility(View.GONE);
    }

    // Converts 20 dp to pixels; at density 1.5 each emoticon is drawn 30 px square.
    int iconSizePixels = (int) (20 * this.context.getResources().getDisplayMetrics().density);
    SpannableString msgString = new SpannableString(message.getMessageText());

    if (preferences.isDisplayEmoticons()) {
      //
      // Find all emoticons (based on strings) and replace them with drawables
      //
      List<EmoticonMatch> emoticonMatches = new ArrayList<EmoticonMatch>();
      // Fills emoticonMatches with each match's emoticon and its start and end offsets in the raw
      // message text, which the spans below rely on.
      EmoticonParser.parseEmoticons(message.getMessageText(), emoticonMatches);

      for (EmoticonMatch emoticonMatch: emoticonMatches) {
        Drawable emoticon = this.context.getResources().getDrawable(emoticonMatch.getEmoticon().getDrawableRes());
        assert (emoticon != null);
        // ImageSpan draws the drawable within its bounds, so without this call the emoticon would
        // have no size.
        emoticon.setBounds(0, 0, iconSizePixels, iconSizePixels);
        // Exclusive-exclusive means text later inserted at either edge is not taken into the image
        // span.
        msgString.setSpan(new ImageSpan(emoticon), emoticonMatch.getStart(), emoticonMatch.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

    vh.messageText.setText(msgString);

    vh.messageText.setVisibility(View.VISIBLE);
    // after setting the text on messageText textView
    // we need to linkify it, that way links become clickable
    Linkify.addLinks(vh.messageText, Linkify.ALL);

    // Set up the "from" title if needed
    LinearLayout.LayoutParams mTimestampLayout = (LinearLayout.LayoutParams) vh.timestampLayout.getLayoutParams();

    // Own messages get no sender title and a right-aligned bubble; the timestamp row follows the
    // user preference.
    if (isMyMessage) { // user's message
      vh.messageFrom.setVisibility(View.GONE);

      if (preferences.isShowTimestamp()) {
        vh.timestampLayout.setVisibility(View.VISIBLE);
      } else {
        vh.timestampLayout.setVisibility(View.GONE);
      }

      // For own messages only the Normal type gets a bubble; any other type gets a null
      // background.
      vh.messageInfoLayout.setBackgroundDrawable(getBubbleBackground(message, false));

      LinearLayout.LayoutParams infoLayoutParams = (LinearLayout.LayoutParams) vh.messageInfoLayout.getLayoutParams();
      if (infoLayoutParams != null) {
        infoLayoutParams.gravity = Gravity.RIGHT;
      }
      vh.messageInfoLayout.setLayoutParams(infoLayoutParams);

    } else { // system alert, broadcast or message from another user
      vh.timestampLayout.setVisibility(View.VISIBLE);

      vh.messageFrom.setVisibility(View.VISIBLE);

      // Group messages always show the title, whatever the author-name preference says.
      boolean needsTitle = preferences.isShowAuthorsName();
      if (message.isGroup()) {
        needsTitle = true;
      }
      boolean needsTimestamp = preferences.isShowTimestamp();

      // Typing indicators show neither text, title nor timestamp, so the check below also hides
      // the whole timestamp row.
      if (message.getType() == MessageType.TypingEvent) {
        needsTimestamp = false;
        needsTitle = false;
        vh.messageText.setText("");
        vh.messageText.setVisibility(View.GONE);
      }

      if (!needsTitle && !needsTimestamp) {
        vh.timestampLayout.setVisibility(View.GONE);
      }

      if (needsTitle) {

        // The title may be an empty string when the message has no display name.
        vh.messageFrom.setText(buildEventText(message));

      } else {
        vh.messageFrom.setVisibility(View.GONE);
      }

      vh.messageInfoLayout.setBackgroundDrawable(getBubbleBackground(message, true));

      LinearLayout.LayoutParams infoLayoutParams = (LinearLayout.LayoutParams) vh.messageInfoLayout.getLayoutParams();
      infoLayoutParams.gravity = Gravity.LEFT;
      vh.messageInfoLayout.setLayoutParams(infoLayoutParams);
      // Only normal group messages get a per-sender color; every other row keeps defaultFromColor.
      if (message.getType() == MessageType.Normal && message.isGroup()) {
        vh.messageFrom.setTextColor(getSenderColor(message));
      }

    }

    // Limit the message width to 70% of the list width
    if (parentWidth != 0) {
      // For example, a list 1080 px wide caps the text at 756 px.
      vh.messageText.setMaxWidth((int) (parentWidth * 0.7f));
    }

    // Format time and date, if set by the user
    if (preferences.isShowTimestamp()) {
      // Looked up on each bind rather than cached in the ViewHolder.
      TextView mTime = (TextView) view.findViewById(R.id.messageTime);
      mTime.setText(formatTimestamp(message, false));
    }

    // Forward long clicks to the listener
    vh.messageInfoLayout.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View arg0) {
        longClickListener.onMessageLongClick(message, isMyMessage);
        return true;
      }
    });

    vh.messageText.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View arg0) {
        longClickListener.onMessageLongClick(message, isMyMessage);
        return true;
      }
    });
  }

  /**
   * Row 0 always gets a header. Any other row is compared with the row before it and skips the
   * header when both are in the same conversation and at most 600000 ms apart. For example,
   * 12:00:00 then 12:09:59 are grouped, while 12:10:01 gets its own header. A negative difference
   * also counts as grouped.
   */
  private boolean needsSenderHeader(int position, Message message) {
    boolean needsHeader = true;
    if (position != 0) {
      // getMessageAt repositions the adapter's cursor, which is why bindView builds its Message
      // and reads the position before this runs.
      Message prevMessage = getMessageAt(position-1);

      // Don't show headers for consecutive messages of the same
      // conversation in a tight timeframe.
      final int GROUPING_TIME_VALUE = 600000;  // Number of milliseconds to "group".
      long timeDiff = message.getTimestamp() - prevMessage.getTimestamp();
      if (message.getConversationId() == prevMessage.getConversationId() && timeDiff <= GROUPING_TIME_VALUE) {
        needsHeader = false;
      }
    }
    return needsHeader;
  }

  /**
   * Builds the display name, a space, then a type-specific phrase. Types not listed keep just the
   * name and its trailing space, and an empty or null name yields an empty string.
   */
  private SpannableString buildEventText(Message message) {
    SpannableString msgHeader = new SpannableString("");
    String fromString = message.getDisplayName();
    if (!TextUtils.isEmpty(fromString)) {
      fromString += " ";
      MessageType messageType = message.getType();
      if (messageType != null) {
        switch (messageType) {
        case Broadcast:
          fromString += context.getResources().getString(R.string.broadcast_message);
          break;
        case SystemBroadcast:
          fromString += context.getResources().getString(R.string.system_broadcast_message);
          break;
        case AutoReply:
          fromString += context.getResources().getString(R.string.auto_reply_message);
          break;
        case Notification:
          fromString += context.getResources().getString(R.string.notification_message);
          break;
        case InviteEvent:
          fromString += context.getResources().getString(R.string.invited_message);
          break;
        case JoinEvent:
          fromString += context.getResources().getString(R.string.join_message);
          break;
        case LeaveEvent:
          fromString += context.getResources().getString(R.string.left_message);
          break;

        default:
          break;
        }
      }

      if (msgHeader.toString() == "")
        msgHeader = new SpannableString(fromString);
    }
    return msgHeader;
  }

  /**
   * Follows the same same-day rule as formatTimestamp, but uses the JVM's short date instance
   * instead of the Android long date format; info rows use it for their time line.
   */
  private String formatDateTime(Message message, boolean longFormat) {
    DateFormat dfDate = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    dfDate.setTimeZone(TimeZone.getDefault());
    DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(context);
    dfTime.setTimeZone(TimeZone.getDefault());
    Date created = new Date(message.getTimestamp());

    String timestamp = "";
    String time = dfTime.format(created);
    String date = dfDate.format(created);
    String dateTime = date + " " + time;
    timestamp = time;

    Date now = new Date();
    if (longFormat) {
      timestamp = dateTime;
    } else if (created.getYear() != now.getYear() || created.getMonth() != now.getMonth() || created.getDate() != now.getDate()) {
      // Include the date if the message is not from the same day.
      timestamp = dateTime;
    }

    return timestamp;
  }

  /**
   * A null type always gets the left bubble. For messages from others, Normal and AutoReply use
   * the standard left bubble, broadcasts use the broadcast bubble and TypingEvent its own; any
   * other type gets a null background. For the user's own messages only Normal has a bubble.
   */
  private Drawable getBubbleBackground(Message message, boolean fromAnother) {
    Drawable background = null;

    if (message.getType() == null) {

      background = context.getResources().getDrawable(R.drawable.message_bubble_left);

    } else if (fromAnother) {

      switch (message.getType()) {

      case Normal:
        background = context.getResources().getDrawable(R.drawable.message_bubble_left);
        break;
      case Broadcast:
        background = context.getResources().getDrawable(R.drawable.bcast_bubble_left);
        break;
      case SystemBroadcast:
        background = context.getResources().getDrawable(R.drawable.bcast_bubble_left);
        break;
      case AutoReply:
        background = context.getResources().getDrawable(R.drawable.message_bubble_left);
        break;
      case TypingEvent:
        background = context.getResources().getDrawable(R.drawable.message_bubble_typing);
        break;
      default:
        break;

      }
    } else { // message event is for this user

      switch (message.getType()) {

      case Normal:
        background = context.getResources().getDrawable(R.drawable.message_bubble_right);
        break;
      default:
        break;

      }
    }
    return background;
  }

  @Override
  public View newView(Context context, Cursor c, ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(R.layout.message_item, null);

    if (parent != null) {
      // A parent that has not been laid out yet reports width 0, which leaves the width cap off.
      parentWidth = parent.getWidth();
    }
    return view;
  }

  /**
   * Creates a new Message from the cursor moved to the given row, so each call allocates and moves
   * the shared cursor.
   */
  public Message getMessageAt(int position) {
    Cursor cursor = (Cursor) super.getItem(position);
    return new Message(cursor);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // Captured before any header check moves the cursor to the previous row.
    final int position = cursor.getPosition();
    final Message message = new Message(cursor);
    if (message.isGroup()) {
      view.setBackgroundColor(context.getResources().getColor(R.color.group_backgrouund));
    } else {
      view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
    }

    // The first bind of a view does all the findViewById lookups once and stores them in the tag;
    // later binds reuse them.
    ViewHolder vh = (ViewHolder) view.getTag();
    if (vh == null) {
      vh = new ViewHolder();
      vh.groupInfoLayout = (RelativeLayout) view.findViewById(R.id.groupInfoLayout);
      vh.messageHeaderLayout = (LinearLayout) view.findViewById(R.id.messageHeaderLayout);
      vh.messageHeaderText = (TextView) view.findViewById(R.id.messageHeaderText);
      vh.messageInfoLayout = (LinearLayout) view.findViewById(R.id.messageInfoLayout);
      vh.messageText = (EditText) view.findViewById(R.id.messageText);
      vh.groupInfoText = (TextView) view.findViewById(R.id.groupInfoText);
      vh.groupInfoImageView = (ImageView) view.findViewById(R.id.groupInfoImageView);
      vh.groupInfoTime = (TextView) view.findViewById(R.id.groupInfoTime);
      vh.messageFrom = (TextView) view.findViewById(R.id.messageFrom);
      vh.timestampLayout = (LinearLayout) view.findViewById(R.id.timestampLayout);

      view.setTag(vh);
    } else {
      vh.messageFrom.setTextColor(defaultFromColor);              
    }

    MessageType messageType = message.getType();
    // Membership events show only the info row, optionally with a grouping header and a
    // date-and-time line.
    if (messageType == MessageType.InviteEvent || messageType == MessageType.JoinEvent || messageType == MessageType.LeaveEvent) {
      vh.groupInfoLayout.setVisibility(View.VISIBLE);
      if (needsSenderHeader(position, message)) {
        String msgHeaderText = formatTimestamp(message, true);
        if (message.isGroup()) {
          msgHeaderText = this.context.getResources().getString(R.string.group_conversation) + " " + msgHeaderText;
        }

        vh.messageHeaderLayout.setVisibility(View.VISIBLE);
        vh.messageHeaderText.setText(msgHeaderText);
        vh.messageHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      } else {
        vh.messageHeaderLayout.setVisibility(View.GONE);
      }

      // The chat bubble is hidden because this row type shows only the info layout.
      vh.messageInfoLayout.setVisibility(View.GONE);
      vh.groupInfoText.setText(buildEventText(message));

      vh.groupInfoImageView.setImageDrawable(getStatusIcon(message.getType()));

      if (preferences.isShowTimestamp()) {
        vh.groupInfoTime.setText(formatDateTime(message, true));
        vh.groupInfoTime.setVisibility(View.VISIBLE);
      } else {
        vh.groupInfoTime.setVisibility(View.GONE);
      }
    } else if (messageType == MessageType.ErrorMessageNotSent) {
      vh.groupInfoLayout.setVisibility(View.VISIBLE);
      vh.messageInfoLayout.setVisibility(View.GONE);
      // The error prefix is joined directly to the message text, with no separator added here.
      vh.groupInfoText.setText(this.context.getResources().getString(R.string.errorNotSentMessage) + message.getMessageText());
      vh.groupInfoImageView.setImageDrawable(getStatusIcon(message.getType()));
    } else if (messageType == MessageType.Error || messageType == MessageType.ErrorUndeliverable) {
      vh.groupInfoLayout.setVisibility(View.VISIBLE);
      vh.messageInfoLayout.setVisibility(View.GONE);

      String errorText = message.getMessageText();
      // Empty or null error text leaves the info line blank.
      if (!TextUtils.isEmpty(errorText)) {
        vh.groupInfoText.setText(errorText);
      } else {
        vh.groupInfoText.setText("");
      }

      vh.groupInfoImageView.setImageDrawable(getStatusIcon(message.getType()));
    } else {
      // Everything not handled above is drawn as a chat bubble.
      bindMessage(view, vh, context, cursor, message, position);
    }
  }

  /**
   * Must run before binding so own messages are recognized. It reads the current contact id and
   * takes the first entry from the unread positions, so [7, 9] gives 7 and an empty list gives -1.
   */
  public void updatePositions(int conversationId) {
    myUserId = MessengerDatabase.getInstance(mContext).getCurrentContactId();
    List<Integer> unreads = MessengerDatabase.getInstance(mContext).getUnreadPositions(conversationId);
    if (unreads.size() > 0) {
      unreadPosition = unreads.get(0);
    } else {
      unreadPosition = -1;
    }
  }

  /**
   * Holds one row's child views so repeated binds avoid findViewById.
   */
  class ViewHolder {
    RelativeLayout groupInfoLayout;
    LinearLayout messageHeaderLayout;
    TextView messageHeaderText;
    LinearLayout messageInfoLayout;
    EditText messageText;
    TextView groupInfoText;
    ImageView groupInfoImageView;
    TextView groupInfoTime;
    TextView messageFrom;
    LinearLayout timestampLayout;
  }

  /**
   * Returns a Message instead of the raw Cursor; getMessageAt calls super.getItem, so this
   * override does not recurse.
   */
  @Override
  public Object getItem(int position) {
    return getMessageAt(position);
  }

  @Override
  public int getItemViewType(int position) {
    Message m = getMessageAt(position);
    MessageType messageType = m.getType();
    if (messageType == MessageType.InviteEvent || messageType == MessageType.JoinEvent || messageType == MessageType.LeaveEvent) {
      return 0;
    } else if (messageType == MessageType.ErrorMessageNotSent) {
      return 1;
    } else if (messageType == MessageType.Error || messageType == MessageType.ErrorUndeliverable) {
      return 2;
    } else {
      return 3;
    }
  }

  @Override
  public int getViewTypeCount() {
    return 4;
  }

}
