/*
 * Builds the chat rows between the doctor and one customer. getItemViewType maps each Message's
 * send direction and type string to a row-type id. getView hands that id to one builder, which
 * inflates a new row or reuses a recycled one through the ViewHolder kept in its tag, then binds
 * the time, the avatar and click listeners. The inner listener classes route taps to the resend
 * callback, the customer profile screen, the full-screen picture viewer, or a download-then-play
 * path on one shared MediaPlayer. playSound tracks which bubble is animating, and stopSound
 * releases the player for good.
 */
package cn.mivevex.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivevex.doctor.R;
import cn.mivevex.doctor.app.Constants;
import cn.mivevex.doctor.manager.UpLoadImageManager;
import cn.mivevex.doctor.mode.Message;
import cn.mivevex.doctor.net.IRequestListener;
import cn.mivevex.doctor.utils.ImageUtil;
import cn.mivevex.doctor.utils.SpUtils;
import cn.mivevex.doctor.utils.StringUtils;
import cn.mivevex.doctor.utils.TimeUtil;
import cn.mivevex.doctor.view.CustomerInfoActivity;
import cn.mivevex.doctor.view.ShowChatImageActivity;
import cn.mivevex.doctor.view.widget.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	/**
	 * Row-type ids returned by getItemViewType. A ListView only gives getView a recycled row that
	 * came from the same id, which is what lets each builder cast getTag to its own holder class.
	 */
	private static final int MESSAGE_NORMAL_SEND = 0;
	private static final int MESSAGE_NORMAL_FROM = 1;
	private static final int MESSAGE_SPEAK_SEND = 2;
	private static final int MESSAGE_SPEAK_FROM = 3;
	private static final int MESSAGE_MY_CASE = 4;
	private static final int MESSAGE_CUSTOMER_IMAGE = 6;
	private static final int MESSAGE_UNKNOW = 7;
	private static final int MESSAGE_DOCTOR_IMAGE = 8;
	private static final int MESSAGE_DOCTOR_REQUEST_CASE = 9;
	private static final int MESSAGE_BUY_DOCTOR_SERVICE = 10;
	private static final int MESSAGE_REQUEST_REFUND = 11;
	private static final int MESSAGE_DOCTOR_CONFIRM_REFUND = 12;
	private static final int MESSAGE_DOCTOR_INITIATIVE_REFUND = 13;
	private static final int MESSAGE_DOCTOR_REFUSE_REFUND = 14;
	private static final int MESSAGE_DOCTOR_SEND_SOLUTION = 15;

	/**
	 * Created once in the constructor and shared by every voice row, so starting one clip stops
	 * another. stopSound releases it and sets it to null.
	 */
	private MediaPlayer mMediaPlayer;

	private SetOnReSendMessage setOnReSendMessage;
	private UpLoadImageManager manager;
	private LayoutInflater inflater;
	/**
	 * doctorAvatar comes from preferences and customerAvatar from the caller. Every builder
	 * appends "@!avatar150x150" to one of them before handing it to ImageUtil.
	 */
	private String doctorAvatar, customerAvatar;
	private Context mContext;
	private List<Message> datas;
	/**
	 * Text of the row whose context menu was built last. TextLongClick sets it so that the code
	 * handling the chosen menu item can read it back with getContent.
	 */
	private String content;
	/**
	 * The animation started by the latest playSound for each side. playSound ends an animation by
	 * putting a static icon back on the bubble, not through these references.
	 */
	private AnimationDrawable doctorVoice, customerVoice;
	/**
	 * The bubble playing now and its direction (1 means the doctor-side icon, anything else the
	 * customer-side one). A tap on another bubble uses them to restore this bubble's static icon.
	 */
	private ImageView currentImageView;
	private int currentDirection;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * A non-null datas list is kept by reference, not copied, so the caller's later edits appear
	 * after notifyDataSetChanged. A null list becomes a new empty list, so getCount returns 0. The
	 * doctor avatar is read once here under key "doctoravatar" with "" as the default, so a later
	 * change to that preference is not seen.
	 */
	public MessageListAdapter(Context context, List<Message> datas,
			SetOnReSendMessage setOnReSendMessage, String customerAvatar) {
		this.inflater = LayoutInflater.from(context);
		this.mContext = context;
		this.setOnReSendMessage = setOnReSendMessage;
		this.customerAvatar = customerAvatar;
		if (datas == null) {
			this.datas = new ArrayList<Message>();
		} else {
			this.datas = datas;
		}
		manager = new UpLoadImageManager(context);
		mMediaPlayer = new MediaPlayer();
		doctorAvatar = SpUtils.getString(mContext, "doctoravatar", "");
	}

	@Override
	public int getViewTypeCount() {
		// ListView requires every value from getItemViewType to be below this count. The ids run
		// from 0 to 15, with 5 unused, so 16 slots are needed even though only 15 ids exist.
		return 16;// 类型的个数
	}

	/**
	 * Direction 1 is the doctor's side, using the doctor avatar, and 2 is the customer's side, and
	 * each side accepts its own set of type strings. For example, "png" gives MESSAGE_DOCTOR_IMAGE
	 * with direction 1 but MESSAGE_CUSTOMER_IMAGE with direction 2, while "icase" is recognised
	 * only with direction 2.
	 */
	@Override
	public int getItemViewType(int position) {
		// 得到每个item的类型
		Message message = datas.get(position);
		String type = message.getType();
		if (message.getSendDirection() == 1) {
			if (type.equals("text")) {
				return MESSAGE_NORMAL_SEND;
			} else if (type.equals("amr")) {
				return MESSAGE_SPEAK_SEND;
			} else if (type.equals("gif") || type.equals("jpg")
					|| type.equals("png")) {
				return MESSAGE_DOCTOR_IMAGE;
			} else if (type.equals("request_case")) {
				return MESSAGE_DOCTOR_REQUEST_CASE;
			} else if (type.equals("confirm_refund")) {
				return MESSAGE_DOCTOR_CONFIRM_REFUND;
			} else if (type.equals("initiative_refund")) {
				return MESSAGE_DOCTOR_INITIATIVE_REFUND;
			} else if (type.equals("refuse_refund")) {
				return MESSAGE_DOCTOR_REFUSE_REFUND;
			} else if (type.equals("solution")) {
				return MESSAGE_DOCTOR_SEND_SOLUTION;
			}
		} else if (message.getSendDirection() == 2) {
			if (type.equals("text")) {
				return MESSAGE_NORMAL_FROM;
			} else if (type.equals("amr")) {
				return MESSAGE_SPEAK_FROM;
			} else if (type.equals("gif") || type.equals("jpg")
					|| type.equals("png")) {
				return MESSAGE_CUSTOMER_IMAGE;
			} else if (type.equals("icase")) {
				return MESSAGE_MY_CASE;
			} else if (type.equals("service")) {
				return MESSAGE_BUY_DOCTOR_SERVICE;
			} else if (type.equals("request_refund")) {
				return MESSAGE_REQUEST_REFUND;
			}
		} else if (message.getSendDirection() == 0) {
			return MESSAGE_UNKNOW;
		}
		// A direction outside 0..2, or a type string not listed for its direction, lands here and
		// is drawn with the unknown layout too.
		return MESSAGE_UNKNOW;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inserts the given messages ahead of the current ones, keeping their order. For example,
	 * current [c, d] plus [a, b] gives [a, b, c, d]. The list is refreshed even when the argument
	 * is null.
	 */
	public void addFirstData(List<Message> datas) {
		if (datas != null) {
			this.datas.addAll(0, datas);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * The id is computed again here so the builder matches the pool the recycled convertView came
	 * from. Confirm-refund and initiative-refund share one builder and layout but keep separate
	 * ids, so their recycled rows stay in separate pools.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = datas.get(position);
		int type = getItemViewType(position);
		switch (type) {
		case MESSAGE_NORMAL_SEND:
			convertView = getNormalSend(message, convertView);
			break;
		case MESSAGE_NORMAL_FROM:
			convertView = getNormalFrom(message, convertView);
			break;
		case MESSAGE_SPEAK_SEND:
			convertView = getSpeakSend(message, convertView);
			break;
		case MESSAGE_SPEAK_FROM:
			convertView = getSpeakFrom(message, convertView);
			break;
		case MESSAGE_MY_CASE:
			convertView = getMyCase(message, convertView);
			break;
		case MESSAGE_CUSTOMER_IMAGE:
			convertView = getCustomerImage(message, convertView);
			break;
		case MESSAGE_UNKNOW:
			convertView = getUnKnow(convertView);
			break;
		case MESSAGE_DOCTOR_IMAGE:
			convertView = getDoctorImage(message, convertView);
			break;
		case MESSAGE_DOCTOR_REQUEST_CASE:
			convertView = getDoctorRequestCase(message, convertView);
			break;
		case MESSAGE_BUY_DOCTOR_SERVICE:
			convertView = getBuyDoctorService(message, convertView);
			break;
		case MESSAGE_REQUEST_REFUND:
			convertView = getRequestRefund(message, convertView);
			break;
		case MESSAGE_DOCTOR_CONFIRM_REFUND:
			convertView = getConfirmRefund(message, convertView);
			break;
		case MESSAGE_DOCTOR_INITIATIVE_REFUND:
			convertView = getConfirmRefund(message, convertView);
			break;
		case MESSAGE_DOCTOR_REFUSE_REFUND:
			convertView = getRefuseRefund(message, convertView);
			break;
		case MESSAGE_DOCTOR_SEND_SOLUTION:
			convertView = getDoctorSolution(message, convertView);
			break;
		default:
			break;
		}
		return convertView;
	}

	static class ViewHolderDoctorService {
		public TextView time;
		public CircleImageView headPic;
		public TextView content;
		public ImageView img;
	}

	static class ViewHolderBuyService {
		public TextView time;
		public CircleImageView headPic;
		public TextView content;
		public ImageView sendFail;
		public ProgressBar pb;
		public GridView gridView;
	}

	static class ViewHolderRequestRefund {
		public TextView time;
		public CircleImageView headPic;
		public TextView content;
		public ImageView sendFail;
		public ProgressBar pb;
		public GridView gridView;
	}

	/**
	 * Shared by the request-case, solution, confirm-refund and refuse-refund builders. All of them
	 * look up only time and headPic.
	 */
	static class ViewHolderRequestCase {
		public TextView time;
		public CircleImageView headPic;
		public TextView content;
		public ImageView sendFail;
		public ProgressBar pb;
		public GridView gridView;
	}

	/**
	 * Binds only the time and the doctor avatar. Everything else the row shows comes from its
	 * layout, and the message's own text is not read.
	 */
	private View getDoctorSolution(Message message, View convertView) {
		ViewHolderRequestCase holder = null;
		if (convertView == null) {
			holder = new ViewHolderRequestCase();
			convertView = inflater.inflate(
					R.layout.item_activity_message_doctor_solution, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_mycase_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_mycase_headpicture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderRequestCase) convertView.getTag();
		}
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgDoctor(doctorAvatar + "@!avatar150x150",
				holder.headPic);
		return convertView;
	}

	/**
	 * Same binding as getDoctorSolution on the refuse-refund layout: time plus doctor avatar only.
	 */
	private View getRefuseRefund(Message message, View convertView) {
		ViewHolderRequestCase holder = null;
		if (convertView == null) {
			holder = new ViewHolderRequestCase();
			convertView = inflater.inflate(
					R.layout.item_activity_message_doctor_refuse_refund, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_mycase_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_mycase_headpicture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderRequestCase) convertView.getTag();
		}
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgDoctor(doctorAvatar + "@!avatar150x150",
				holder.headPic);
		return convertView;
	}

	/**
	 * Serves both confirm_refund and initiative_refund messages with one layout, binding only the
	 * time and the doctor avatar.
	 */
	private View getConfirmRefund(Message message, View convertView) {
		ViewHolderRequestCase holder = null;
		if (convertView == null) {
			holder = new ViewHolderRequestCase();
			convertView = inflater.inflate(
					R.layout.item_activity_message_doctor_confrim_refund, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_mycase_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_mycase_headpicture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderRequestCase) convertView.getTag();
		}
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgDoctor(doctorAvatar + "@!avatar150x150",
				holder.headPic);
		return convertView;
	}

	/**
	 * Customer-side row with the customer avatar. Tapping the avatar opens that customer's profile
	 * through CustomerHeaderClick with the message's customer id.
	 */
	private View getRequestRefund(Message message, View convertView) {
		ViewHolderRequestRefund holder = null;
		if (convertView == null) {
			holder = new ViewHolderRequestRefund();
			convertView = inflater.inflate(
					R.layout.item_activity_message_request_refund, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_mycase_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_mycase_headpicture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderRequestRefund) convertView.getTag();
		}
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgCustomer(customerAvatar
				+ "@!avatar150x150", holder.headPic);
		holder.headPic.setOnClickListener(new CustomerHeaderClick(
				message.getCustomerId()));
		return convertView;
	}

	/**
	 * Same binding as getRequestRefund on the service-purchase layout. The listener is replaced on
	 * each bind, so a recycled row opens the profile for the message it now shows.
	 */
	private View getBuyDoctorService(Message message, View convertView) {
		ViewHolderBuyService holder = null;
		if (convertView == null) {
			holder = new ViewHolderBuyService();
			convertView = inflater.inflate(
					R.layout.item_activity_message_buy_service, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_mycase_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_mycase_headpicture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderBuyService) convertView.getTag();
		}
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgCustomer(customerAvatar
				+ "@!avatar150x150", holder.headPic);
		holder.headPic.setOnClickListener(new CustomerHeaderClick(
				message.getCustomerId()));
		return convertView;
	}

	/**
	 * Doctor-side request for the customer's case: time and doctor avatar only, with the rest
	 * fixed by the layout.
	 */
	private View getDoctorRequestCase(Message message, View convertView) {
		ViewHolderRequestCase holder = null;
		if (convertView == null) {
			holder = new ViewHolderRequestCase();
			convertView = inflater.inflate(
					R.layout.item_activity_message_doctor_request_case, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_mycase_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_mycase_headpicture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderRequestCase) convertView.getTag();
		}
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgDoctor(doctorAvatar + "@!avatar150x150",
				holder.headPic);
		return convertView;
	}

	/**
	 * Reads nothing from the message. Every unknown row shows its layout as inflated, so one
	 * recycled view fits any message of this type.
	 */
	private View getUnKnow(View convertView) {
		ViewHolderUnknown holder = null;
		if (convertView == null) {
			holder = new ViewHolderUnknown();
			convertView = inflater.inflate(
					R.layout.item_activity_message_unknow, null);
			holder.content = (TextView) convertView
					.findViewById(R.id.item_activity_message_unknow_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderUnknown) convertView.getTag();
		}
		return convertView;
	}

	static class ViewHolderUnknown {
		public TextView content;
	}

	/**
	 * Doctor-side text row. sendFail gets a new ReSendMessageClick on every bind, replacing the
	 * one left by the message this recycled row showed before. A tap therefore resends the message
	 * shown now.
	 */
	private View getNormalSend(Message message, View convertView) {
		ViewHolderNormalSend holder = null;
		if (convertView == null) {
			holder = new ViewHolderNormalSend();
			convertView = inflater.inflate(
					R.layout.item_activity_message_send, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_to_time);
			holder.content = (TextView) convertView
					.findViewById(R.id.item_activity_message_to_content);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_to_headpicture);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.send_pb);
			holder.sendFail = (ImageView) convertView
					.findViewById(R.id.send_fail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderNormalSend) convertView.getTag();
		}
		sendState(message.getState(), holder.pb, holder.sendFail);
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		holder.content.setText(message.getRecordContent());
		holder.content.setOnCreateContextMenuListener(new TextLongClick(
				message.getRecordContent()));
		ImageUtil.displayNormalImgDoctor(doctorAvatar + "@!avatar150x150",
				holder.headPic);
		holder.sendFail.setOnClickListener(new ReSendMessageClick(message));
		return convertView;
	}

	/**
	 * Customer-side text row. The long-press menu records this text, and the avatar opens the
	 * customer profile.
	 */
	private View getNormalFrom(Message message, View convertView) {
		ViewHolderNormalFrom holder = null;
		if (convertView == null) {
			holder = new ViewHolderNormalFrom();
			convertView = inflater.inflate(
					R.layout.item_activity_message_from, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_from_time);
			holder.content = (TextView) convertView
					.findViewById(R.id.item_activity_message_from_content);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_from_headpicture);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.send_pb);
			holder.sendFail = (ImageView) convertView
					.findViewById(R.id.send_fail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderNormalFrom) convertView.getTag();
		}
		sendState(message.getState(), holder.pb, holder.sendFail);
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		holder.content.setText(message.getRecordContent());
		holder.content.setOnCreateContextMenuListener(new TextLongClick(
				message.getRecordContent()));
		ImageUtil.displayNormalImgCustomer(customerAvatar
				+ "@!avatar150x150", holder.headPic);
		holder.headPic.setOnClickListener(new CustomerHeaderClick(
				message.getCustomerId()));
		return convertView;
	}

	/**
	 * State 0 shows the spinner, 1 hides both views and 2 shows the failure icon. Any other value
	 * leaves both views as the recycled row had them.
	 */
	private void sendState(int state, ProgressBar pb, ImageView sendFail) {
		if (state == 0) {
			sendFail.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		} else if (state == 1) {
			pb.setVisibility(View.GONE);
			sendFail.setVisibility(View.GONE);
		} else if (state == 2) {
			pb.setVisibility(View.GONE);
			sendFail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same three states, and it also fills the length label, but only once the message is sent.
	 * State 1 with leng 12 shows "12", while states 0 and 2 clear the label. The callers' int cast
	 * drops any fraction, so a fractional length of 7.9 would show as 7.
	 */
	private void sendState(int state, ProgressBar pb, ImageView sendFail,
			TextView sendLeng, int leng) {
		if (state == 0) {
			pb.setVisibility(View.VISIBLE);
			sendFail.setVisibility(View.GONE);
			sendLeng.setText("");
		} else if (state == 1) {
			pb.setVisibility(View.GONE);
			sendFail.setVisibility(View.GONE);
			sendLeng.setText(leng + "");
		} else if (state == 2) {
			pb.setVisibility(View.GONE);
			sendFail.setVisibility(View.VISIBLE);
			sendLeng.setText("");
		}
	}

	static class ViewHolderNormalSend {
		private TextView content, time;
		private CircleImageView headPic;
		public ProgressBar pb;
		public ImageView sendFail;
	}

	static class ViewHolderNormalFrom {
		private TextView content, time;
		private CircleImageView headPic;
		public ProgressBar pb;
		public ImageView sendFail;
	}

	/**
	 * Passes the message bound at creation to the callback given to the constructor; the resend
	 * itself happens outside this adapter.
	 */
	class ReSendMessageClick implements View.OnClickListener {
		private Message message;

		public ReSendMessageClick(Message message) {
			this.message = message;
		}

		@Override
		public void onClick(View v) {
			setOnReSendMessage.reSendMessage(message);
		}

	}

	/**
	 * Opens CustomerInfoActivity with the extra "customerId" and request code 0. The cast requires
	 * the adapter's context to be an Activity; any other context makes the tap throw
	 * ClassCastException.
	 */
	class CustomerHeaderClick implements View.OnClickListener {

		private int customerId;

		public CustomerHeaderClick(int customerId) {
			this.customerId = customerId;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, CustomerInfoActivity.class);
			intent.putExtra("customerId", customerId);
			((Activity) mContext).startActivityForResult(intent, 0);
		}

	}

	static class ViewHolderSpedkSend {
		private ImageView content;
		private TextView time;
		private CircleImageView headPic;
		public ProgressBar pb;
		public ImageView sendFail;
		public TextView sendLeng;
	}

	static class ViewHolderSpedkFrom {
		private ImageView content;
		private TextView time;
		private CircleImageView headPic;
		public ProgressBar pb;
		public ImageView sendFail;
		public TextView sendLeng;
	}

	/**
	 * Each bind attaches a new VoiceOnClick that holds this message and this row's bubble view.
	 * After recycling, a tap plays the message now shown and animates the bubble actually on
	 * screen.
	 */
	private View getSpeakSend(Message message, View convertView) {
		ViewHolderSpedkSend holder = null;
		if (convertView == null) {
			holder = new ViewHolderSpedkSend();
			convertView = inflater.inflate(
					R.layout.item_activity_message_speak_send, null);
			holder.content = (ImageView) convertView
					.findViewById(R.id.item_activity_message_speak_to_content);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_speak_to_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_speak_to_headpicture);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.send_pb);
			holder.sendFail = (ImageView) convertView
					.findViewById(R.id.send_fail);
			holder.sendLeng = (TextView) convertView
					.findViewById(R.id.send_leng);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderSpedkSend) convertView.getTag();
		}
		sendState(message.getState(), holder.pb, holder.sendFail,
				holder.sendLeng, (int) message.getVoiceLength());
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgDoctor(doctorAvatar + "@!avatar150x150",
				holder.headPic);
		holder.content.setOnClickListener(new VoiceOnClick(message,
				holder.content));
		holder.sendFail.setOnClickListener(new ReSendMessageClick(message));
		return convertView;
	}

	/**
	 * Customer-side voice row, bound like getSpeakSend but with the customer avatar, which opens
	 * the profile when tapped.
	 */
	private View getSpeakFrom(Message message, View convertView) {
		ViewHolderSpedkFrom holder = null;
		if (convertView == null) {
			holder = new ViewHolderSpedkFrom();
			convertView = inflater.inflate(
					R.layout.item_activity_message_speak_from, null);
			holder.content = (ImageView) convertView
					.findViewById(R.id.item_activity_message_speak_from_content);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_speak_from_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_speak_from_headpicture);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.send_pb);
			holder.sendFail = (ImageView) convertView
					.findViewById(R.id.send_fail);
			holder.sendLeng = (TextView) convertView
					.findViewById(R.id.send_leng);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderSpedkFrom) convertView.getTag();
		}
		sendState(message.getState(), holder.pb, holder.sendFail,
				holder.sendLeng, (int) message.getVoiceLength());
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgCustomer(customerAvatar
				+ "@!avatar150x150", holder.headPic);
		holder.content.setOnClickListener(new VoiceOnClick(message,
				holder.content));
		holder.headPic.setOnClickListener(new CustomerHeaderClick(
				message.getCustomerId()));
		return convertView;
	}

	static class ViewHolderMyCase {
		public TextView time;
		public CircleImageView headPic;
		public TextView content;
		public GridView gridView;
		public ImageView sendFail;
		public ProgressBar pb;
	}

	/**
	 * The text falls back to the fixed placeholder only when both des and cases are empty. If
	 * cases is present and des is empty, the text shows des, which is empty, above the grid.
	 */
	private View getMyCase(Message message, View convertView) {
		ViewHolderMyCase holder = null;
		if (convertView == null) {
			holder = new ViewHolderMyCase();
			convertView = inflater.inflate(
					R.layout.item_activity_message_mycase, null);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_mycase_time);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_mycase_headpicture);
			holder.content = (TextView) convertView
					.findViewById(R.id.item_activity_message_image_to_content_tv);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.item_activity_message_image_to_content_gv);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.send_pb);
			holder.sendFail = (ImageView) convertView
					.findViewById(R.id.send_fail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderMyCase) convertView.getTag();
		}
		sendState(message.getState(), holder.pb, holder.sendFail);
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgCustomer(customerAvatar
				+ "@!avatar150x150", holder.headPic);
		holder.headPic.setOnClickListener(new CustomerHeaderClick(
				message.getCustomerId()));
		// The grid gets a new adapter when cases is non-empty and none otherwise, so a recycled row
		// does not keep the grid of the message it last showed. Cases are split on ";", so "a;b"
		// gives two entries. String.split drops trailing empty entries, so "a;b;" also gives two.
		if (!StringUtils.isEmpty(message.getCases())) {
			String[] list = message.getCases().split(";");
			holder.gridView.setAdapter(new ChatReceiveCaseAdapter(
					mContext, list));
		} else {
			holder.gridView.setAdapter(null);
		}
		if (StringUtils.isEmpty(message.des)
				&& StringUtils.isEmpty(message.getCases())) {
			holder.content.setText("患者病案未填写");
		} else {
			holder.content.setText(message.des);
		}
		return convertView;
	}

	static class ViewHolderImageCustomer {
		private TextView time;
		private CircleImageView headPic;
		private ImageView imageView;
		public ProgressBar pb;
		public ImageView sendFail;
	}

	static class ViewHolderImageDoctor {
		private TextView time;
		private CircleImageView headPic;
		private ImageView imageView;
		public ProgressBar pb;
		public ImageView sendFail;
	}

	/**
	 * For picture messages recordContent holds the image location. It is loaded into the row here
	 * and passed to the viewer when the picture is tapped.
	 */
	private View getCustomerImage(Message message, View convertView) {
		ViewHolderImageCustomer holder = null;
		if (convertView == null) {
			holder = new ViewHolderImageCustomer();
			convertView = inflater.inflate(
					R.layout.item_activity_doctor_message_image, null);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_image_headpicture);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_image_time);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.item_activity_message_image_content);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.send_pb);
			holder.sendFail = (ImageView) convertView
					.findViewById(R.id.send_fail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderImageCustomer) convertView.getTag();
		}
		sendState(message.getState(), holder.pb, holder.sendFail);
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgCustomer(customerAvatar
				+ "@!avatar150x150", holder.headPic);
		ImageUtil.displayNormalImg(message.getRecordContent(), holder.imageView);
		holder.imageView.setOnClickListener(new ChatOnClick(message));
		holder.headPic.setOnClickListener(new CustomerHeaderClick(
				message.getCustomerId()));
		return convertView;
	}

	/**
	 * Doctor-side picture row. Unlike the customer one, its failure icon is wired to resend the
	 * message.
	 */
	private View getDoctorImage(Message message, View convertView) {
		ViewHolderImageDoctor holder = null;
		if (convertView == null) {
			holder = new ViewHolderImageDoctor();
			convertView = inflater.inflate(
					R.layout.item_activity_customer_message_image, null);
			holder.headPic = (CircleImageView) convertView
					.findViewById(R.id.item_activity_message_image_headpicture);
			holder.time = (TextView) convertView
					.findViewById(R.id.item_activity_message_image_time);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.item_activity_message_image_content);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.send_pb);
			holder.sendFail = (ImageView) convertView
					.findViewById(R.id.send_fail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderImageDoctor) convertView.getTag();
		}
		sendState(message.getState(), holder.pb, holder.sendFail);
		holder.time.setText(TimeUtil.messageTime(message.getTime()));
		ImageUtil.displayNormalImgDoctor(
				doctorAvatar + "@!avatar150x150", holder.headPic);
		ImageUtil.displayNormalImg(message.getRecordContent(), holder.imageView);
		holder.imageView.setOnClickListener(new ChatOnClick(message));
		holder.sendFail.setOnClickListener(new ReSendMessageClick(message));
		return convertView;
	}

	/**
	 * Checks the type again, so only jpg, png and gif messages open ShowChatImageActivity, with
	 * recordContent as the extra "chatimage". Any other type makes the tap do nothing.
	 */
	class ChatOnClick implements View.OnClickListener {

		private Message message;

		public ChatOnClick(Message message) {
			this.message = message;
		}

		@Override
		public void onClick(View v) {
			if (message.getType().equals("jpg")
					|| message.getType().equals("png")
					|| message.getType().equals("gif")) {
				Intent intent = new Intent(mContext,
						ShowChatImageActivity.class);
				intent.putExtra("chatimage", message.getRecordContent());
				mContext.startActivity(intent);
			}
		}

	}

	/**
	 * If a clip is playing, it is stopped and the tapped bubble's icon is reset. If the tap was on
	 * the bubble already playing, the method returns there, so a second tap acts as stop. For
	 * example, with A playing, a tap on B stops A, resets A's icon and plays B; tapping B again
	 * stops B and starts nothing.
	 */
	public void playSound(String voiceName, final ImageView sendImage,
			final int sendDirection) {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				if (sendDirection == 1) {
					sendImage.setImageResource(R.drawable.icon_sounds_send);
				} else {
					sendImage.setImageResource(R.drawable.icon_sounds_from);
				}
				if (sendImage == currentImageView) {
					return;
				}
				if (currentDirection == 1) {
					currentImageView.setImageResource(R.drawable.icon_sounds_send);
				} else {
					currentImageView.setImageResource(R.drawable.icon_sounds_from);
				}
			}
			// reset brings the player back to its idle state so setDataSource is accepted whether
			// it was stopped, finished or never used. prepare blocks until the file is ready to
			// start.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(voiceName);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			currentImageView = sendImage;
			currentDirection = sendDirection;
			// The casts need each animation resource to give an AnimationDrawable. A failure here
			// lands in the catch block after the clip has already started.
			if (sendDirection == 1) {
				sendImage.setImageResource(R.drawable.docotr_voice_anim);
				doctorVoice = (AnimationDrawable) sendImage.getDrawable();
				doctorVoice.start();
			} else {
				sendImage.setImageResource(R.drawable.customer_voice_anim);
				customerVoice = (AnimationDrawable) sendImage.getDrawable();
				customerVoice.start();
			}
			// The listener is replaced on every play, so it resets the icon of the latest clip's
			// bubble. After completion isPlaying is false, so the next playSound skips the stop
			// branch and starts at once.
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							if (sendDirection == 1) {
								sendImage
										.setImageResource(R.drawable.icon_sounds_send);
							} else {
								sendImage
										.setImageResource(R.drawable.icon_sounds_from);
							}
						}
					});
		} catch (Exception e) {
			// Any failure, including a missing file or a player already released by stopSound, is
			// printed and swallowed, and the bubble icon may stay as it was.
			e.printStackTrace();
		}
	}

	/**
	 * After this mMediaPlayer is null, so a later playSound fails into its catch block and plays
	 * nothing. Call it only when the list will play no more audio.
	 */
	public void stopSound() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Only "amr" messages react. The cached file name is built from the message time alone; time
	 * 1700 gives VOICE_PATH/1700.amr. An existing file plays at once. Otherwise recordContent is
	 * downloaded to that path without a dialog and played on success, while a failed download
	 * plays nothing.
	 */
	class VoiceOnClick implements View.OnClickListener {

		private Message message;
		private ImageView sendImage;

		public VoiceOnClick(Message message, ImageView sendImage) {
			this.message = message;
			this.sendImage = sendImage;
		}

		@Override
		public void onClick(View v) {
			if (message.getType().equals("amr")) {
				final String voiceName = Constants.VOICE_PATH + "/"
						+ message.getTime() + ".amr";
				File file = new File(voiceName);
				if (!file.exists()) {
					// 未下载
					manager.downloadFileNoDialog(message.getRecordContent(),
							Constants.VOICE_PATH + "/" + message.getTime()
									+ ".amr", new IRequestListener() {

								@Override
								public void onSuccess(String result) {
									playSound(voiceName, sendImage,
											message.getSendDirection());
								}

								@Override
								public boolean onError(String result) {
									return false;
								}
							});
				} else {
					playSound(voiceName, sendImage, message.getSendDirection());
				}
			}
		}

	}

	/**
	 * Supplied to the constructor. ReSendMessageClick calls it with the message whose failure icon
	 * was tapped.
	 */
	public interface SetOnReSendMessage {
		public void reSendMessage(Message message);
	}

	/**
	 * Before adding the two items, menu building stores this row's text through setContent. The
	 * code handling the chosen item can then read it with getContent and tell the items apart by
	 * their ids, 1 and 0.
	 */
	class TextLongClick implements View.OnCreateContextMenuListener {

		private String content;

		public TextLongClick(String content) {
			this.content = content;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			setContent(content);
			menu.add(0, 1, 0, "复制");
			menu.add(0, 0, 1, "添加到症状记录");
		}

	}

}
