/*
 * Turns one framed binary message from the push connection into a typed response packet. parse
 * reads the message type, creates the matching packet and hands the body to one deal* method for
 * that type. Those methods walk the body by byte offset. Variable-length fields are read with
 * getFlagLength and getDataLength, which decode a length prefix of one to four bytes.
 * getStringData and getIntData then copy the bytes after the prefix and check the bounds first.
 * Each field's offset is the previous field's offset plus its prefix size and data length, so the
 * fields must be read in order.
 */
package com.sina.push.parser;

import com.sina.push.net.transport.BinMessage;
import com.sina.push.exception.PushParseException;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.AuthResultPacket;
import com.sina.push.response.ClickResultPacket;
import com.sina.push.response.ConnectResultPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginResultPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.response.ReverseHeartbeatPacket;
import com.sina.push.response.SmartHeartbeatPacket;
import com.sina.push.response.SyncMsgPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PushUtils;

/**
 * 功能：解析二进制流转为相应的packet
 */
public class BinMessageParser {

	/**
	 * Message type codes compared against BinMessage.getMsgType() in parse; each selects one
	 * packet class and one deal* method.
	 */
	private static final int MSGTYPE_CONNECTRESULT = 0x0b;
	private static final int MSGTYPE_AUTHRESULT = 0x0d;
	private static final int MSGTYPE_LOGINRESULT = 0x0f;
	private static final int MSGTYPE_HEARTBEATRESULT = 0x11;
	private static final int MSGTYPE_PUSHMSG = 0x13;
	private static final int MSGTYPE_DISCONNECTMSG = 0x14;
	private static final int MSGTYPE_CLICKRESULT = 0x17;
	private static final int MSGTYPE_DOWN_SYNCMSG = 0x18;
	private static final int MSGTYPE_REVERSE_HEARTBEAT = 0x20;
	private static final int MSGTYPE_ACTIONPACKET = 0x1b;
	private static final int MSGTYPE_SMART_HEARTBEAT_RESULT = 0x23;
	
	
	//FLAG_MASK（11000000）用来标识flag区的flag位，因为是要高两位为标识，所以其为0xC0
	private static final char FLAG_MASK = 0xC0;
	/**
	 * Upper bound, 512 KiB, on the declared payload length of a sync message; a larger prefix is
	 * rejected before any copy.
	 */
	private static final int MAX_WESYNC_MESSAGE_SIZE = 512*1024;

	/**
	 * Returns null when the message type matches none of the cases, so callers must check for
	 * null. Only the push message, heartbeat and action packets also keep the framed message size.
	 */
	public static Packet parse(BinMessage msg) throws PushParseException {
		Packet packet = null;
		int msgType = msg.getMsgType();
		byte[] body = msg.getBody();		
		
		switch (msgType) {	
		case MSGTYPE_CONNECTRESULT:
			packet = new ConnectResultPacket();
			dealConnectPacket((ConnectResultPacket) packet, body);
			break;
		case MSGTYPE_AUTHRESULT:
			packet = new AuthResultPacket();
			dealAuthPacket((AuthResultPacket) packet, body);
			break;
		case MSGTYPE_LOGINRESULT:
			packet = new LoginResultPacket();
			dealLoginPacket((LoginResultPacket) packet, body);
			break;
		case MSGTYPE_PUSHMSG:
			packet = new PushMsgPacket();
			packet.setSize(msg.getSize());
			dealMsgPacket((PushMsgPacket) packet, body);
			break;		
		case MSGTYPE_HEARTBEATRESULT:
			packet = new HeartBeatPacket();
			//心跳包记录消息的size
			packet.setSize(msg.getSize());
			dealHeartBeatPacket((HeartBeatPacket) packet, body);
			break;
		case MSGTYPE_DISCONNECTMSG:
			packet = new DisconnectPacket();
			dealDisPacket((DisconnectPacket) packet, body);
			break;
		case MSGTYPE_CLICKRESULT:
			packet = new ClickResultPacket();
			dealClickPacket((ClickResultPacket) packet, body);
			break;
		case MSGTYPE_DOWN_SYNCMSG:
			packet = new SyncMsgPacket();
			dealSyncMsgPacket((SyncMsgPacket) packet, body);
			break;
		//负心跳
		case MSGTYPE_REVERSE_HEARTBEAT:
			packet = new ReverseHeartbeatPacket();
			dealReverseHeartbeatPacket((ReverseHeartbeatPacket) packet, body);
			break;
		case MSGTYPE_ACTIONPACKET:
			packet = new ActionPacket();
			packet.setSize(msg.getSize());
			dealActionPacket((ActionPacket) packet, body);
			break;
		//智能心跳
		case MSGTYPE_SMART_HEARTBEAT_RESULT:
			packet = new SmartHeartbeatPacket();
			dealSmartHeartbeatPacket((SmartHeartbeatPacket) packet, body);
			break;
		}		
		
		return packet;
	}
	
	/**
	 * 处理点击返回包
	 * @param packet
	 * @param body
	 * @throws PushParseException 
	 */
	private static void dealClickPacket(ClickResultPacket packet, byte[] body) throws PushParseException {
		//设置包的类型是ClickResult
		packet.setPacketType("ClickResult");
		//赋值参数
		int flagLengthMsgId = getFlagLength(body, 0);
		// The msgId prefix starts at offset 0, so the string starts right after the flagLength
		// prefix bytes.
		int dataLengthMsgId = getDataLength(body, 0, flagLengthMsgId);

		String msgId = getStringData(body, flagLengthMsgId, dataLengthMsgId);
		packet.setMsgId(msgId);
		
		// The result is always the body's final byte, whatever lies between it and the msgId.
		packet.setResult(body[body.length-1]);
	}

	/**
	 * 处理服务器断开连接包，解析status、reason和delay
	 * @param packet
	 * @param body
	 * @throws PushParseException
	 */
	private static void dealDisPacket(DisconnectPacket packet, byte[] body) throws PushParseException {
		//设置包的类型
		packet.setPacketType("Disconnect");
		// Fixed layout: status is 1 byte at offset 0, reason is 2 bytes at offset 1 and delay is 2
		// bytes at offset 3. A body shorter than 5 bytes makes getIntData throw
		// PushParseException.
		packet.setStatus(getIntData(body, 0, 1));
		packet.setReason(getIntData(body, 1, 2));
		packet.setDelay(getIntData(body, 3, 2));
	}

	/**
	 * 处理消息推送包
	 * @param packet
	 * @param body
	 * @throws PushParseException 
	 */
	private static void dealMsgPacket(PushMsgPacket packet, byte[] body) throws PushParseException {
		//设置包的类型是PushMsg
		packet.setPacketType("PushMsg");
		//赋值参数
		int flagLengthMsgId = getFlagLength(body, 0);
		int dataLengthMsgId = getDataLength(body, 0, flagLengthMsgId);

		String msgId = getStringData(body, flagLengthMsgId, dataLengthMsgId);
		packet.setMsgId(msgId);
		
		// The content prefix starts right where the msgId bytes end. For example, a 1-byte prefix
		// plus a 10-byte id puts it at offset 11.
		int flagLength = getFlagLength(body, flagLengthMsgId + dataLengthMsgId);
		int dataLength = getDataLength(body, flagLengthMsgId + dataLengthMsgId, flagLength);
				
		String msgData = getStringData(body, flagLengthMsgId + dataLengthMsgId + flagLength, dataLength);
		packet.setContent(msgData);
		
		// The feedback flag is taken from the last byte rather than from the offset after the
		// content.
		packet.setFeedbackFlag(body[body.length-1]);
	}

	/**
	 * 处理心跳返回包
	 * @param packet 心跳返回包
	 * @param body 需要具体分析的二进制的body数据
	 * @throws PushParseException 
	 */
	private static void dealHeartBeatPacket(HeartBeatPacket packet,
			byte[] body) throws PushParseException {
		//设置心跳包的类型
		packet.setPacketType("HeartBeat");
		//解析心跳包需要的参数
		packet.setInterval(getIntData(body, 0, 2));
	}
	
	/**
	 * 处理登录返回包
	 * @param packet 登录返回包
	 * @param body 需要具体分析的二进制的body数据
	 */
	private static void dealLoginPacket(LoginResultPacket packet, byte[] body) {
		//设置登录包的类型
		packet.setPacketType("LoginResult");
		//解析登录结果
		packet.setResult(body[0]);
		
	}

	/**
	 * 处理认证返回包
	 * @param packet 认证返回包
	 * @param body 需要具体分析的二进制的body数据
	 * @throws PushParseException 
	 */
	private static void dealAuthPacket(AuthResultPacket packet, byte[] body) throws PushParseException {
		//设置认证包的类型
		packet.setPacketType("AuthResult");
		//解析认证包的flag
		packet.setResult(body[0]);
		
		//解析flag区
		int flagLength = getFlagLength(body, 1);
		//解析datalength区
		int dataLength = getDataLength(body, 1, flagLength);
		
		// Layout is result(1) | aid prefix | aid | aidFlag(1) | ip prefix | ip | port(2). Each
		// offset below adds the sizes of the fields before it.
		LogUtil.info("AuthPacket datalength = " + String.valueOf(dataLength));
		
		//解析aid值
		String aid = getStringData(body, 1 + flagLength, dataLength);
		packet.setAid(aid);
		// The single aid flag byte sits right after the aid string. This is why the gateway fields
		// below start at 2 rather than 1.
		packet.setAidFlag(body[1 + flagLength + dataLength]);
		
		//解析网关的ip值
		int ipFlagLength = getFlagLength(body, 2 + flagLength + dataLength );
		//解析ip的datalength区
		int ipDataLength = getDataLength(body, 2 + flagLength + dataLength, ipFlagLength);
		
		LogUtil.info("AuthPacket ipDatalength = " + String.valueOf(ipDataLength));
		
		//解析网关ip的值
		String gatewayIp = getStringData(body, 2 + flagLength + dataLength + ipFlagLength, ipDataLength);
		packet.setGateway(gatewayIp);
		//解析网关ip的端口
		int port = getIntData(body, 2 + flagLength + dataLength + ipFlagLength + ipDataLength, 2);
		packet.setPort(port);
	}

	/**
	 * 处理连接返回包
	 * @param packet 连接返回包
	 * @param body 需要具体分析的二进制的body数据
	 * @throws PushParseException 
	 */
	private static void dealConnectPacket(ConnectResultPacket packet, byte[] body) throws PushParseException {
		//设置连接包的类型
		packet.setPacketType("ConnectResult");
		//解析连接返回包分析需要的参数
		packet.setCode(body[0]);
		// code, subCode and flag take the first three single bytes, so the server IP prefix begins
		// at offset 3.
		packet.setSubCode(body[1]);
		packet.setFlag(body[2]);
		//解析flag区
		int flagLength = getFlagLength(body, 3);
		//解析datalength区
		int dataLength = getDataLength(body, 3, flagLength);
		//解析网关ip分析需要的参数
		String serverIp = getStringData(body, 3 + flagLength, dataLength);
		packet.setServerIp(serverIp);
		// The port is the 2 bytes right after the server IP string.
		int serverPort = getIntData(body, 3 + flagLength + dataLength, 2);
		packet.setServerPort(serverPort);
	}
	
	/**
	 * 处理行为返回包
	 * @param packet
	 * @param body
	 */
	private static void dealActionPacket(ActionPacket packet, byte[] body) throws PushParseException {
		//设置行为包的类型
		packet.setPacketType("ActionPacket");
		//解析行为返回包需要的参数
		packet.setType(getIntData(body, 0, 2));
		// type and value are two 2-byte integers at offsets 0 and 2, so the body needs at least 4
		// bytes.
		packet.setValue(getIntData(body, 2, 2));
	}

	/**
	 * 处理wesync下行消息包
	 * @param packet wesync返回包
	 * @param body 需要具体分析的二进制的body数据
	 */
	private static void dealSyncMsgPacket(SyncMsgPacket packet, byte[] body) throws PushParseException {
		//设置wesync包的类型
		packet.setPacketType("wesync downPacket");
		//获取datalength大小所占字节数
		int flagLength = getFlagLength(body,0);
		//取下发数据总长度
		int dataLength = getDataLength(body, 0, flagLength);
		// The size limit is checked before the bounds check, so an oversized prefix always reports
		// overflow.
		if(dataLength> MAX_WESYNC_MESSAGE_SIZE){
			throw new PushParseException("BinMessageParser.dealSyncMsgPacket:read length overflow");
		}
		//从body中取出dataLength个数据
		byte[] downData = null;
		// The payload must fit in the bytes that follow its prefix. Otherwise the arraycopy below
		// would read past the body.
		if (dataLength > body.length - flagLength) {
			throw new PushParseException("BinMessageParser.dealSyncMsgPacket: server data error");
		}
		// A zero length leaves the payload null rather than an empty array.
		if (dataLength > 0) {
			downData = new byte[dataLength];
			LogUtil.debug(
					"dealSyncMsgPacket:[body.length="+body.length
					+",datalength="+dataLength+"]"
					);
			System.arraycopy(body, flagLength, downData, 0, dataLength);
		}
		packet.setPayload(downData);
		//取logid的信息
		int logidFlagLength = getFlagLength(body,flagLength+dataLength);
		int logidDataLength = getDataLength(body, flagLength+dataLength, logidFlagLength);
		String logid = null;
		int logidIndex = flagLength+dataLength+logidFlagLength;
		// A failing logid read is caught and printed, so the packet is still returned with logid
		// null instead of the parse failing.
		try {
			logid = getStringData(body,logidIndex,logidDataLength);
		} catch (PushParseException e) {
			e.printStackTrace();
		}
		packet.setLogId(logid);
	}
	
	/**
	 * 处理负心跳
	 * @param packet
	 * @param body
	 */
	private static void dealReverseHeartbeatPacket(ReverseHeartbeatPacket packet, byte[] body) throws PushParseException {
		//设置负心跳包的类型
		packet.setPacketType("ReverseHeartbeatPacket");
		//获取数据
		packet.setValue(getIntData(body, 0, 4));
		// The 4-byte value is read a second time just for the log line, which repeats the bounds
		// check.
		LogUtil.info("dealReversePacket: getIntData = "+getIntData(body, 0, 4));
	}
	
	/**
	 * 处理智能心跳
	 * @param packet
	 * @param body
	 * @throws PushParseException
	 */
	private static void dealSmartHeartbeatPacket(SmartHeartbeatPacket packet, byte[] body) throws PushParseException {
		packet.setPacketType("SmartHeartbeatPacket");
		packet.setInterval(getIntData(body, 0, 2));
	}

	/**
	 * The string is built with the platform default charset. Reads over 102400 bytes are refused
	 * first, then any index/length pair falling outside the body.
	 */
	private static String getStringData(byte[] body, int index, int length) throws PushParseException {
		if(length>102400){
			throw new PushParseException("BinMessageParser.getStringData:read length overflow");
		} else if (index < 0 || length < 0 || index > body.length || length > body.length - index) {
			throw new PushParseException("BinMessageParser.getStringData: server data error");
		}
		byte[] bytes = new byte[length];
		System.arraycopy(body, index, bytes, 0, length);
		String sData = new String(bytes);
		
		return sData;
	}
		
	/**
	 * Has the same two checks as getStringData. The copied bytes are turned into an int by
	 * PushUtils.bytesToInt, so the width passed in (1, 2 or 4 here) sets how many bytes it gets.
	 */
	private static int getIntData(byte[] body, int index, int length) throws PushParseException{
		if(length>102400){
			LogUtil.info("dealReversePacket: max length exception ");
			throw new PushParseException("BinMessageParser.getStringData:read length overflow");
		} else if (index < 0 || length < 0 || index > body.length || length > body.length - index) {
			LogUtil.info("dealReversePacket: second length exception ");        
			throw new PushParseException("BinMessageParser.getStringData: server data error");
		}
		byte[] databyte = new byte[length];
        System.arraycopy(body, index, databyte, 0, length);
		
		return PushUtils.bytesToInt(databyte);
	}
	
	/**
	 * 计算flag区所表示的datalength区所占用的字节数
	 * @param body 需要计算的字节数组
	 * @param index datalength区的索引
	 * @return 返回1..4的int值
	 */
	private static int getFlagLength(byte[] body, int index) {
		
		// The top two bits of the byte give the prefix size minus one. For example, 0x85
		// (10000101) gives flag 2, so the method returns 3.
		int flag = (body[index] & FLAG_MASK) >> 6;
		return (flag & 0x03) + 1;
	}
	
	/**
	 * 计算body中与flag所对应的datalegth区的值
	 * @param body 需要计算datalength的字节数组
	 * @param index datalength区的索引
	 * @param flagLength flag区所表示的datalength区所占用的字节数
	 * @return 返回datalength区表示的int值
	 */
	private static int getDataLength(byte[] body, int index, int flagLength) {
		// The first byte adds its low 6 bits and each following byte adds 8 more. For prefix bytes
		// 0x85 0x01 0x02 with flagLength 3 the result is 0x050102 = 327938. The largest value is
		// 2^30 - 1.
		int dataLength = 0;
		for (int i = 0; i < flagLength; i++) {
			if (i == 0) {
				dataLength = body[index] & 0x3F;
			} else {
				dataLength <<= 8;
				dataLength |= body[index + i] & 0xFF;
			}
		}
		
		return dataLength;
	}
	
}
