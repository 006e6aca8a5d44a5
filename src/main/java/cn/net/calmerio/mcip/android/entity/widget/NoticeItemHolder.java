/*
 * Keeps references to the ten views of one notice row: the row layout, avatar, basic info text and
 * its layout, notice type text, content, a layout for reply count and confirm texts, and two
 * confirm texts. Code filling a row can reach each view without looking it up again. Every field
 * is null until its setter runs.
 */
package cn.net.calmerio.mcip.android.entity.widget;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.net.calmerio.mcip.android.view.CircleImageView;

public class NoticeItemHolder {
	
	/**
	 * The row's own RelativeLayout, held so the whole item can be changed along with its children.
	 */
	private RelativeLayout nItemLayout;
	private CircleImageView nCircleImgAvatar;
	private TextView nTextBasicInfo;
	/**
	 * Basic info text and its enclosing layout are held separately, so the layout can be shown or
	 * hidden apart from the text it contains.
	 */
	private LinearLayout nBasicInfoLayout;
	private TextView nTextNoticeType;
	private TextView nTextContent;
	private LinearLayout nReplyAndSureLayout;
	private TextView nTextReplyNum;
	/**
	 * nTextSure and nTextMakeSure are separate fields, so each can be set or hidden on its own.
	 */
	private TextView nTextSure;
	private TextView nTextMakeSure;
	
	public CircleImageView getnCircleImgAvatar() {
		return nCircleImgAvatar;
	}
	public void setnCircleImgAvatar(CircleImageView nCircleImgAvatar) {
		this.nCircleImgAvatar = nCircleImgAvatar;
	}
	public TextView getnTextBasicInfo() {
		return nTextBasicInfo;
	}
	public void setnTextBasicInfo(TextView nTextBasicInfo) {
		this.nTextBasicInfo = nTextBasicInfo;
	}
	public TextView getnTextContent() {
		return nTextContent;
	}
	public void setnTextContent(TextView nTextContent) {
		this.nTextContent = nTextContent;
	}
	public TextView getnTextReplyNum() {
		return nTextReplyNum;
	}
	public void setnTextReplyNum(TextView nTextReplyNum) {
		this.nTextReplyNum = nTextReplyNum;
	}
	public TextView getnTextSure() {
		return nTextSure;
	}
	public void setnTextSure(TextView nTextSure) {
		this.nTextSure = nTextSure;
	}
	public LinearLayout getnBasicInfoLayout() {
		return nBasicInfoLayout;
	}
	public void setnBasicInfoLayout(LinearLayout nBasicInfoLayout) {
		this.nBasicInfoLayout = nBasicInfoLayout;
	}
	public TextView getnTextNoticeType() {
		return nTextNoticeType;
	}
	public void setnTextNoticeType(TextView nTextNoticeType) {
		this.nTextNoticeType = nTextNoticeType;
	}
	public LinearLayout getnReplyAndSureLayout() {
		return nReplyAndSureLayout;
	}
	public void setnReplyAndSureLayout(LinearLayout nReplyAndSureLayout) {
		this.nReplyAndSureLayout = nReplyAndSureLayout;
	}
	public RelativeLayout getnItemLayout() {
		return nItemLayout;
	}
	public void setnItemLayout(RelativeLayout nItemLayout) {
		this.nItemLayout = nItemLayout;
	}
	public TextView getnTextMakeSure() {
		return nTextMakeSure;
	}
	public void setnTextMakeSure(TextView nTextMakeSure) {
		this.nTextMakeSure = nTextMakeSure;
	}
}
