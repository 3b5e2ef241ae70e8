// Stand-in for the platform's message-center message.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
	private ILocaleString messageTitle;
	private ILocaleString messageContent;
	private ILocaleString messageTag;
	private List<Long> userIds;
	private Long senderId;
	private String type;
	private String entityNumber;
	private String contentUrl;

	public void setMessageTitle(ILocaleString messageTitle) {
		this.messageTitle = messageTitle;
	}

	public void setMessageContent(ILocaleString messageContent) {
		this.messageContent = messageContent;
	}

	public void setMessageTag(ILocaleString messageTag) {
		this.messageTag = messageTag;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	@Override
	public String toString() {
		return "title=" + messageTitle + " content=" + messageContent + " tag=" + messageTag + " to=" + userIds
				+ " from=" + senderId + " type=" + type + " entity=" + entityNumber + " url=" + contentUrl;
	}
}
