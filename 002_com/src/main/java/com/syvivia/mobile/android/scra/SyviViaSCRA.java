/*
 * Drives a magnetic-stripe card reader through an AudioReader or a Bluetooth RFCOMM link, and
 * turns the reader's replies into card and device fields for an app. Replies reach
 * setDeviceResponse by two routes. The audio callback hands over whole hex TLV strings. Bluetooth
 * bytes travel from ConnectedThread through mBluetoothHandler into QueueMessage, which buffers
 * them until a carriage return ends the reply. setDeviceResponse caches the reply as containers
 * (audio) or '|'-separated fields (Bluetooth), and every getter reads only that cache, so results
 * describe the last reply until the next one arrives. Events and connection states are posted to
 * the Handler given to the constructor, filtered by the mask set through listenForEvents. Callers
 * choose the transport with setDeviceType before openDevice, then give a Bluetooth address with
 * setDeviceID, and may change audio settings only while not connected.
 */
package com.syvivia.mobile.android.scra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One instance serves one reader connection and keeps the parsed reply in instance fields. The
 * exceptions are m_strFormatCode and CARDDATA_FORMATINDEX, which are static and so shared by every
 * instance; each constructor resets CARDDATA_FORMATINDEX to 0.
 */
public class SyviViaSCRA 
{
	
/*****************************************************************
 * Crossplatform Variables	
 *****************************************************************/	
	//SCRA HANDLER VARIABLES
	private Handler m_AppHandler;
	/**
	 * Transport selector that each getter switches on. The constructor sets DEVICE_TYPE_AUDIO, and
	 * setDeviceType cannot change it while isOpened is true.
	 */
	private int m_iDeviceType;
	/**
	 * Bluetooth device name, filled when mBluetoothHandler receives the DEVICE_MESSAGE_DEVICE_NAME
	 * bundle after a link is made; getDeviceName returns it for Bluetooth.
	 */
	private String m_strDeviceName;
	/**
	 * Bluetooth hardware address that openDevice hands to BluetoothAdapter.getRemoteDevice;
	 * setDeviceID only stores it while the type is DEVICE_TYPE_BLUETOOTH.
	 */
	private String m_strDeviceID;
	/**
	 * Bitmask of DEVICE_EVENT_* flags that decides whether data-start and data-change messages are
	 * posted to m_AppHandler; listenForEvents replaces it as a whole.
	 */
	private long mlDeviceEvents;
	
	//DATA CACHE VARIABLES
	//SCRA Data Variables
	private String mStringRxDataBuffer;
	/**
	 * Set by sendCommandToDevice after a command goes to the Bluetooth service, and cleared by
	 * QueueMessage when a reply ending in a carriage return arrives, or by clearBuffers.
	 */
	private boolean mBoolWaiting4Response;
	/**
	 * Version tag text taken from the last audio swipe reply. A parsed value of 3 or more switches
	 * getTagValue to multi-byte lengths and the getters to the newer tag set. clearBuffers leaves
	 * it untouched, so it carries over from one reply to the next.
	 */
	private String m_strTLVVersion;
	/**
	 * Raw comma-separated KEY=VALUE text from setConfigurationParams, kept so that
	 * getConfigurationParam can read options that are not audio settings.
	 */
	private String m_strConfigParams;
	
	//Parsed Data Variables
	private boolean isConnected;
	/**
	 * True from a successful openDevice or a Bluetooth STATE_CONNECTED until close or link loss;
	 * while it is true, openDevice returns at once and setDeviceType is ignored.
	 */
	private boolean isOpened;
	/**
	 * Last complete reply text as received; getResponseType reads its first four characters.
	 */
	String m_strResponseData;
	String m_strMaskedTracks;
	/**
	 * Bluetooth reply split on '|'. It stays null until the first Bluetooth reply, so getters that
	 * index it inside a try get an exception there and return an empty result.
	 */
	String[] aryCardData;
	/**
	 * Field 0 of the Bluetooth reply split on '?', one entry per masked track; the getTrackNMasked
	 * methods search it by the track's leading sentinel.
	 */
	String[] aryMaskedTracks;
	
	//Tag Data Variables
	String m_strDeviceInfo;
	/**
	 * Status and configuration containers, filled only from audio replies other than C101, C106
	 * and C302.
	 */
	String m_strDeviceStatus;
	String m_strDeviceConfig;
	/**
	 * Containers cut out of an audio swipe reply by setDeviceResponse; each later getter searches
	 * one of them with getTagValue instead of the whole reply.
	 */
	String m_strMSSwipeStatus;
	String m_strMSLocalMerchantData;
	String m_strMSSecureData;
	/**
	 * Card number used by the IIN, last-four and PAN-length getters. It is taken from the masked
	 * tracks for Bluetooth and newer audio replies, and rebuilt with a corrected check digit for
	 * older audio replies.
	 */
	String m_strPAN;
	/**
	 * Expiry text followed by service-code text. It is filled only for older audio replies and
	 * appended after the PAN in synthesized masked tracks.
	 */
	String m_strAdditionalInfo;
	/**
	 * Client for the configuration service, used by both getConfigurationResponse overloads and by
	 * getConfigurationXML.
	 */
	ConfigurationWS mConfigurationWS;
		
	/**
	 * Format code from the last field of a Bluetooth reply, with its trailing carriage return
	 * removed; being static, every instance overwrites the same value.
	 */
	static String m_strFormatCode = "";
	
	/**
	 * setDeviceResponse sets this to 0, 1 or 2 from the format code; it is static and reset to 0
	 * by each constructor.
	 */
	public static int CARDDATA_FORMATINDEX = 0;
	
	/**
	 * Positions of fields in the '|'-split Bluetooth reply; they are read only after a length
	 * check against CARDDATA_MIN_FIELDCOUNT.
	 */
	public static final int	CARDDATA_MASKEDTRACKS = 0;
	public static final int	CARDDATA_DEVICE_ENCRYPTION_STATUS = + 1;
	public static final int	CARDDATA_ENCRYPTED_TRACK1 = + 2;
	public static final int	CARDDATA_ENCRYPTED_TRACK2 = + 3;
	public static final int	CARDDATA_ENCRYPTED_TRACK3 = + 4;
	public static final int	CARDDATA_MAGNEPRINT_STATUS = + 5;
	public static final int	CARDDATA_ENCRYPTED_MAGNEPRINT = + 6;
	public static final int	CARDDATA_DEVICE_SERIAL_NUMBER = + 7;
	public static final int	CARDDATA_ENCRYPTED_SESSIONID = + 8;
	public static final int	CARDDATA_DEVICE_KSN = + 9;
	public static final int	CARDDATA_ENCRYPTED_SESSIONCOUNTER = + 9;
	
	public static final int	CARDDATA_HASHOFPAN = + 9;
	/**
	 * Computed once when the class is initialized, while CARDDATA_FORMATINDEX is still 0. This one
	 * therefore holds 10 and CARDDATA_FORMATCODE holds 11, and later writes to the index do not
	 * move them.
	 */
	public static final int	CARDDATA_CRC = 10 +  CARDDATA_FORMATINDEX;
	public static final int	CARDDATA_FORMATCODE = 11 + CARDDATA_FORMATINDEX;
	/**
	 * A Bluetooth reply with fewer '|'-separated fields than this is still stored as response
	 * data, but its fields are not read.
	 */
	public static final int	CARDDATA_MIN_FIELDCOUNT = 13;

	
	//CONSTANTS	
	public static final long	DEVICE_EVENT_DATA_CHANGE = 0x01;
	/**
	 * Flags for listenForEvents. The constructor enables DATA_CHANGE and DATA_ERROR (mask 0x03),
	 * so DATA_START (0x04) messages are posted only after a caller asks for them. Error messages
	 * from the audio callback are posted whatever the mask.
	 */
	public static final long	DEVICE_EVENT_DATA_ERROR = 0x02;
	public static final long	DEVICE_EVENT_DATA_START = 0x04;
	
	/**
	 * Values for setDeviceType; DEVICE_TYPE_NONE has no case in the switches, so every getter
	 * returns its empty default under it.
	 */
	public static final int	DEVICE_TYPE_NONE = 0;
	public static final int	DEVICE_TYPE_AUDIO = 1;
	public static final int	DEVICE_TYPE_BLUETOOTH = 2;
	
	/**
	 * Sent as arg1 of DEVICE_MESSAGE_STATE_CHANGE to m_AppHandler. mBluetoothHandler translates
	 * BluetoothCommService states into these; for example, service state 3 becomes
	 * DEVICE_STATE_CONNECTED (1).
	 */
	public static final int	DEVICE_STATE_DISCONNECTED = 0;
	public static final int	DEVICE_STATE_CONNECTED = 1;
	public static final int	DEVICE_STATE_CONNECTING = 2;
	public static final int DEVICE_STATE_CANNOT_CONNECT = 3;

		
	/**
	 * Message.what values posted to m_AppHandler; DATA_CHANGE carries the reply text in obj, and
	 * DATA_START carries an empty string.
	 */
	public static final int	DEVICE_MESSAGE_STATE_CHANGE = 1;
	public static final int	DEVICE_MESSAGE_DATA_START = 2;
	public static final int	DEVICE_MESSAGE_DATA_CHANGE = 3;
	public static final int	DEVICE_MESSAGE_DATA_ERROR = 4;
	public static final int DEVICE_INACTIVITY_TIMEOUT = 5;
	
	/**
	 * READ, WRITE and DEVICE_NAME travel only on the internal mBluetoothHandler, so READ and WRITE
	 * can share the values 4 and 5 with DEVICE_MESSAGE_DATA_ERROR and DEVICE_INACTIVITY_TIMEOUT
	 * without clashing.
	 */
	public static final int DEVICE_MESSAGE_READ = 4;
	public static final int DEVICE_MESSAGE_WRITE = 5;
	public static final int DEVICE_MESSAGE_DEVICE_NAME = 6;
	public static final int DEVICE_MESSAGE_TOAST = 7;
	/**
	 * Bundle key under which BluetoothCommService.connected stores the remote device name for
	 * mBluetoothHandler.
	 */
	public static final String DEVICE_NAME = "syvivia_device_name";	
	
	/**
	 * Same text that getSDKVersion returns; it is sent to the configuration service and compared
	 * against a configuration's required version.
	 */
	public static final String SDK_VERSION = "101.16";
	/**
	 * True only when the text is non-empty and its last character is a carriage return: 'AB\r'
	 * gives true, while 'AB' and '' give false. A null argument is caught and gives false.
	 */
	private boolean IsCompleteMessage(String lpstrData)
	{
		boolean bResult =true;
		char cRet = '\r';
		try
		{
			if (lpstrData.length() > 0)
			{
				if (Character.toString(cRet).compareTo((Character.toString(lpstrData.charAt(lpstrData.length() - 1)))) == 0)
				{
					bResult = true;
				}
				else
				{					
					bResult = false;
				}
			}
			else
			{
				bResult = false;
			}
		
		}
		catch (Exception ex)
		{
			bResult = false;
		}
		return bResult;
	}
	/**
	 * Reports the waiting flag without changing it.
	 */
	private boolean IsWaiting4Response()
	{
		boolean bResult = false;
		bResult = mBoolWaiting4Response;
		return bResult;
	}	
	/**
	 * Appends one Bluetooth chunk to mStringRxDataBuffer. Once the buffer ends in a carriage
	 * return, it posts DATA_CHANGE with the whole reply, parses it through setDeviceResponse and
	 * empties the buffer, so chunks 'AB' then 'C\r' produce one 'ABC\r' reply. Returns 'OK' or the
	 * exception text; its one caller, mBluetoothHandler, ignores the result.
	 */
	private String QueueMessage(String lpstrData)
	{
		String strResult = "OK";
		
		try
		{
			// Checks isConnected first; when it is false, the else branch drops the chunk along
			// with any partial reply.
			if (isDeviceConnected())
			{
				if(lpstrData.length() > 0)
				{
					// An empty buffer means this chunk starts a new reply, so the start event
					// fires once per reply, not once per chunk.
					if (mStringRxDataBuffer.length() == 0)
					{
						if((mlDeviceEvents & DEVICE_EVENT_DATA_START) > 0)
						{
							Message tmsg = new Message();
							tmsg.what = DEVICE_MESSAGE_DATA_START;
							tmsg.obj = "";
							m_AppHandler.sendMessage(tmsg);
						
						}

					}
					mStringRxDataBuffer += lpstrData;
					// Replies are framed by a trailing carriage return; without one, the text
					// waits for more chunks.
					if (IsCompleteMessage(mStringRxDataBuffer) == true)
					{
						mBoolWaiting4Response = false;
						
						if((mlDeviceEvents & DEVICE_EVENT_DATA_CHANGE) > 0)
						{
							Message tmsg = new Message();
							tmsg.what = DEVICE_MESSAGE_DATA_CHANGE;
							IsWaiting4Response();
							// The message keeps the buffer string it is given here, so the app
							// still receives the full reply after setDeviceResponse and the reset
							// below replace the field.
							tmsg.obj = mStringRxDataBuffer;
							m_AppHandler.sendMessage(tmsg);
						}
						
						// Parsing follows the send, but sendMessage only enqueues, so a handler on
						// this thread's looper sees the parsed fields when it runs.
						setDeviceResponse(mStringRxDataBuffer);
						mStringRxDataBuffer = "";
						
					}
				}
				else if((mlDeviceEvents & DEVICE_EVENT_DATA_START) > 0)
				{
						// An empty chunk also fires the start event when that event is enabled.
						Message tmsg = new Message();
						tmsg.what = DEVICE_MESSAGE_DATA_START;
						tmsg.obj = "";
						m_AppHandler.sendMessage(tmsg);
							
				}
			}
			else
			{
				mStringRxDataBuffer = "";
			}
			
		}
		catch (Exception ex)
		{
			strResult = "Error: " +  ex.getMessage();
			
		}
		return strResult;
	}
	/**
	 * Stores a complete reply and unpacks it into the cache fields the getters read, clearing the
	 * previous reply first. Audio replies are hex TLV text cut into containers; Bluetooth replies
	 * are '|'-separated text split into aryCardData. Other device types leave every field as it
	 * was.
	 */
	private void setDeviceResponse(String lpCardData)
	{
		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:	
				clearBuffers();
			    m_strResponseData = lpCardData;
			    // Only reply types C101, C106 and C302 are searched for swipe containers; any
			    // other reply only refreshes the information, status and configuration containers.
			    if (getResponseType().equalsIgnoreCase("C101") || getResponseType().equalsIgnoreCase("C106")|| getResponseType().equalsIgnoreCase("C302"))
			    {
			    	// getTagValue picks its length rules from m_strTLVVersion, which clearBuffers
			    	// does not reset. This lookup of the version tag is therefore parsed under the
			    	// previous reply's version, which is empty on the first reply.
			    	m_strTLVVersion = getTagValue(DEVICE_TAG_TLVVERSION,m_strResponseData);
			    	m_strMSSwipeStatus = getTagValue(DEVICE_TAG_MSR_SWIPESTATUS,m_strResponseData);
			    	m_strMSLocalMerchantData = getTagValue(DEVICE_TAG_MSR_LOCALMERCHANTDATA,m_strResponseData);
			    	m_strMSSecureData = getTagValue(DEVICE_TAG_MSR_SECUREDATA,m_strResponseData);
					m_strDeviceInfo = getTagValue(DEVICE_TAG_DEVICE_INFORMATION,m_strResponseData);
					
					if (m_strMSLocalMerchantData.length() > 0)
					{
						// Integer.parseInt reads the tag's text as decimal; for example, '03'
						// gives 3 and selects the masked-track path. Non-digit text throws out of
						// this method to its caller's catch.
						if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						{
							m_strPAN = getMaskedPAN();
						}
						else
						{
							// Older replies carry the IIN, the last four digits and the PAN length
							// as separate tags, so the PAN is rebuilt with zeros in the hidden
							// middle.
							String strCardIIN = getCardIIN();
							String strCardLast4 = getCardLast4();
							int iPanLength = getCardPANLength();
							if ((strCardIIN.length() > 0) && (strCardLast4.length() > 0) && (iPanLength > 0))
							{
								m_strAdditionalInfo = getCardExpDate() + getCardServiceCode();
								m_strPAN = strCardIIN;
								int iPANLength = getCardPANLength();
								// Pads the hidden middle with zeros: IIN '412345', last four
								// '6789' and length 16 give 16 − 6 − 4 = 6 zeros, so the PAN
								// becomes '4123450000006789'.
								for (int i = 0; i < (iPANLength - strCardIIN.length() - strCardLast4.length()); i++)
								{
									m_strPAN += "0"; 
								}
								m_strPAN += strCardLast4;
								
								// A check digit is patched only when at least one middle digit was
								// hidden, because otherwise there is no zero placeholder to
								// overwrite.
								if (iPANLength > (strCardLast4.length() + strCardIIN.length()))
								{
									// Any value other than FALSE keeps the check-digit correction
									// on; that includes a missing option, which yields an empty
									// string.
									if (getConfigurationParam("PAN_MOD10_CHECKDIGIT").equalsIgnoreCase("FALSE") == false)
									{
										int iChkDigitIndex = 0;
										// Places the corrected digit in the middle of the zero
										// run: 6 + (16 − 10) / 2 = 9 for the example above.
										iChkDigitIndex = strCardIIN.length() + ((iPANLength - (strCardIIN.length() + strCardLast4.length())) / 2);
										// DFM_vFixCheckDigit overwrites the zero at that index so
										// the rebuilt number passes the mod-10 check; the example
										// becomes '4123450005006789'.
										m_strPAN = DFM_vFixCheckDigit(m_strPAN.getBytes(),iPANLength,(byte)iChkDigitIndex);
									}
								}
								
							}
						}
					}
			    }
				else
				{
					// Non-swipe replies may carry the information, status and configuration
					// containers; a missing tag leaves its field empty.
					m_strDeviceInfo = getTagValue(DEVICE_TAG_DEVICE_INFORMATION,m_strResponseData);
					m_strDeviceStatus = getTagValue(DEVICE_TAG_DEVICE_STATUS_L1,m_strResponseData);
					m_strDeviceConfig = getTagValue(DEVICE_TAG_DEVICE_CONFIGURATION,m_strResponseData);
				}
				
				break;
			case DEVICE_TYPE_BLUETOOTH:
				// A null or empty Bluetooth reply skips clearBuffers, so the previous parsed
				// fields stay in place.
				if (lpCardData != null)
				{
					if (lpCardData.length() > 0)
					 {
						clearBuffers();
				    	m_strResponseData = lpCardData;
				    	// Splits on '|' (escaped because split takes a regex); with at least 13
				    	// fields, the last is the format code and the first holds the masked
				    	// tracks.
				    	aryCardData = m_strResponseData.split("\\|");
				    	if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
				    	{
				    		m_strFormatCode = aryCardData[aryCardData.length-1].replace("\r", "");
				    		m_strMaskedTracks = aryCardData[0];
				    		if (m_strMaskedTracks.length() > 0)
				    		{
				    			// '?' ends each masked track, so splitting on it gives one entry
				    			// per track with its end sentinel removed: '%B1^X^1?;1=2?' gives
				    			// '%B1^X^1' and ';1=2'.
				    			aryMaskedTracks = m_strMaskedTracks.split("\\?");
				    		}
				    		
				    		// Format codes 0001 and 0008 set the shared index to 1, 0009 sets it
				    		// to 2, and anything else sets it to 0.
				    		if (m_strFormatCode.equalsIgnoreCase("0001"))
					    	{
					    		
				    			CARDDATA_FORMATINDEX = 1;
				    			
					    	}
					    	else if (m_strFormatCode.equalsIgnoreCase("0008"))
					    	{
					    		CARDDATA_FORMATINDEX = 1;
					    		
					    	}
					    	else if (m_strFormatCode.equalsIgnoreCase("0009"))
					    	{
					    		CARDDATA_FORMATINDEX = 2;
					    		
					    	}
					    	else 
					    	{
					    		CARDDATA_FORMATINDEX = 0;
					    		
					    	}

				    		
				    		
				    	}
						// Runs even with fewer than 13 fields; then aryMaskedTracks is null, the
						// track lookups fail inside their catch blocks, and the PAN is empty.
						m_strPAN = getMaskedPAN();
				    }
				}
				break;
		}
	}
	
	/**
	 * Returns the value text of the first occurrence of a four-character tag in an audio reply
	 * written as hex text, two characters per byte; Bluetooth and other types always get an empty
	 * string. The scan moves one byte at a time, so any position whose four characters equal the
	 * tag can match. Length rules depend on m_strTLVVersion, and a missing tag or any parse error
	 * yields an empty string.
	 */
	public String getTagValue(String lpstrTag,String lpstrResponse)
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					byte[] aryTemp = lpstrResponse.getBytes();
					if (aryTemp != null)
					{
			           String strTag =  "";
			           String strTagLength = ""; 
			           int iIndex = 0;
			           int iLengthIndicator = 0;
			           int iStart = 0;
			           int iEnd = 0;
			           int iTempTagLength = 0; 
			           int iTotalLength = 0;
			           int iNumLengthBytes = 0;
			           
			           strTag = "";
			           
			           if (aryTemp.length > 0)
					   {	
			        	   
							 for  (iIndex = 0; iIndex < aryTemp.length; iIndex += 2)
							 {
								 try
								 {
									 if ((iIndex + 6) < aryTemp.length)
									 {
										 // Builds the four characters at iIndex as the candidate
										 // tag; for '8101034142438109...' at iIndex 0 the
										 // candidate is '8101'.
										 strTag += String.format("%C%C%C%C",aryTemp[iIndex],aryTemp[iIndex+1],aryTemp[iIndex+2],aryTemp[iIndex+3]);
										 if (lpstrTag.equalsIgnoreCase(strTag))
										 {
											 // With no version known, a length is a single byte
											 // counted in bytes, so it is doubled to count hex
											 // characters.
											 if (m_strTLVVersion.length() == 0)
											 {
												 if (strTag.equalsIgnoreCase(DEVICE_TAG_DEVICE_INFORMATION) || strTag.equalsIgnoreCase(DEVICE_TAG_MSR_SECUREDATA) || strTag.equalsIgnoreCase(DEVICE_TAG_MSR_LOCALMERCHANTDATA) || strTag.equalsIgnoreCase(DEVICE_TAG_DEVICE_INFORMATION))
												 {
													 strTagLength = String.format("%C%C",aryTemp[iIndex+4],aryTemp[iIndex+5]);
													 iTotalLength = Integer.parseInt(strTagLength,16) * 2;
													 // A container whose length byte is 01 takes its real
													 // length from the next byte plus 256 bytes: '01'
													 // then '2A' gives (42 × 2) + 512 = 596 characters,
													 // starting after both length bytes.
													 if (iTotalLength==2)
													 {
														 strTagLength = String.format("%C%C",aryTemp[iIndex+6],aryTemp[iIndex+7]);
														 iTotalLength = Integer.parseInt(strTagLength,16) * 2;
														 iTotalLength += 512;
														 iStart = iIndex + 8;
														 iEnd = iStart + iTotalLength;
													 }
													 else
													 {
														 // Otherwise the one length byte gives the size; for
														 // example, '03' means 6 characters starting right
														 // after it.
														 iStart = iIndex + 6;
														 iEnd = iStart + iTotalLength;
													 }
												 }
												 else
												 {
													 strTagLength = String.format("%C%C",aryTemp[iIndex+4],aryTemp[iIndex+5]);
													 iTotalLength = Integer.parseInt(strTagLength,16) * 2;
													 // A zero length leaves iStart and iEnd at 0, so the
													 // substring below returns an empty string.
													 if (iTotalLength > 0)
													 {
														 iStart = iIndex + 6;
														 iEnd = iStart + iTotalLength;
													 }
												 }
											 }
											 else
											 {
												 // With a version known, lengths follow the BER
												 // style. A byte below 0x80 is the length itself; a
												 // byte with the high bit set gives, in its low seven
												 // bits, how many length bytes follow.
												 strTagLength = String.format("%C%C",aryTemp[iIndex+4],aryTemp[iIndex+5]);
												 // The byte cast turns values from 0x80 up into
												 // negatives but keeps their low bits, so the mask
												 // tests still work: '82' becomes -126, with bit 0x80
												 // set and 2 in the low bits.
												 iLengthIndicator = (byte)Integer.parseInt(strTagLength,16);
												 if ((iLengthIndicator & 0x80) == 0x80)
												 {
													 iTempTagLength = 0 ;
													 iTotalLength = 0;
													 iNumLengthBytes = iLengthIndicator & 0x7f;
													 for (int i=0; i < iNumLengthBytes; i++)
													 {
														 // Each extra length byte moves iIndex two
														 // characters, so iIndex + 6 later points past all of
														 // them. '82 01 2C' gives 0x012C = 300 bytes, which
														 // is 600 characters starting 10 characters after the
														 // tag.
														 iIndex +=2;
														 strTagLength	= String.format("%C%C",aryTemp[iIndex+4],aryTemp[iIndex+5]);
														 iTempTagLength = Integer.parseInt(strTagLength,16);
														 iTotalLength = (iTotalLength << 8) + (iTempTagLength & 0xff);
													 }
													 iTotalLength *= 2;
												 }
												 else
												 {
													 // Short form: '03' gives 6 characters of value.
													 iTotalLength = iLengthIndicator *2 ;
												 }
												 if (iTotalLength > 0)
												 {
													 iStart = iIndex + 6;
													 iEnd = iStart + iTotalLength;
												 }
											 }
											 // For the example, iStart 6 and iEnd 12 return
											 // '414243'. If iEnd runs past the end of the reply,
											 // substring throws, the per-step catch swallows the
											 // exception, and the result stays empty.
											 strResult = lpstrResponse.substring(iStart,iEnd);
											 break;
										 }
										 // The candidate is cleared only on a mismatch; a match
										 // always leaves the loop through break.
										 strTag = "";
									 }
								 }
								 catch (Exception ex)
								 {
								 }
							 }
					   }
					}
			   }
			   catch (Exception ex)
			   {
			   }
		}
		
		return strResult;
	}
	/**
	 * Turns hex text into bytes two characters at a time, so '414243' becomes 0x41 0x42 0x43,
	 * which the getters decode as US-ASCII 'ABC'. An odd length throws on the last pair, and the
	 * callers' catch blocks then return the undecoded hex already held in their result.
	 */
	private static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	/**
	 * Returns the device serial from the last reply. For audio with version 3 or more, it first
	 * tries tag 8102 in the secure data, decoded to text. If that is absent, it falls back to tag
	 * 8101 as raw hex: from the secure data for a C101 reply, otherwise from device information.
	 * For Bluetooth it returns field 7 of the split reply.
	 */
	public String getDeviceSerial()
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
					{
				    	if (m_strMSSecureData.length() > 0)
				    	{
				    		strResult = getTagValue(DEVICE_TAG_DEVICE_SERIAL_SYVIVIA, m_strMSSecureData);
				    		if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
				    	}
					}
					
					if (getResponseType().equalsIgnoreCase("C101"))
					{
						if (m_strMSSecureData.length() > 0){ 
							strResult = getTagValue(DEVICE_TAG_DEVICE_SERIAL_INTERNAL,m_strMSSecureData);
				    	}
					}
					else
					{
						if (m_strDeviceInfo.length() > 0) {
				    		strResult = getTagValue(DEVICE_TAG_DEVICE_SERIAL_INTERNAL,m_strDeviceInfo);
						}
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
				{
					try
					{
						strResult = aryCardData[CARDDATA_DEVICE_SERIAL_NUMBER];
					}
					catch (Exception ex)
					{
					}
				}

		}
		return strResult;
	}
	/**
	 * Audio-only lookup of tag 8102, decoded to text. It tries the secure data first when the
	 * version is 3 or more, then device information; Bluetooth and other types get an empty
	 * string.
	 */
	public String getSyviViaDeviceSerial()
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case	DEVICE_TYPE_AUDIO:
				try
				{
				    if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
				    {
				    	if (m_strMSSecureData.length() > 0) 
				    	{
							strResult = getTagValue(DEVICE_TAG_DEVICE_SERIAL_SYVIVIA,m_strMSSecureData);
							if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
				    	}
				    }
					
					if (m_strDeviceInfo.length() > 0) 
					{
			    		strResult = getTagValue(DEVICE_TAG_DEVICE_SERIAL_SYVIVIA,m_strDeviceInfo);
			    		if (strResult.length() > 0)
			    		{
			    			return new String(hexStringToByteArray(strResult),"US-ASCII");
			    		}
					}
			   }
			   catch (Exception ex)
			   {
			   }
			   break;
		}
		return strResult;
	}
	/**
	 * Returns the stored reply text for every device type; both cases read the same field.
	 */
	public String getResponseData()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_BLUETOOTH:
				 strResult = m_strResponseData;
				 break;
			case DEVICE_TYPE_AUDIO:
			default:
				 strResult = m_strResponseData;
				 break;				 
		}
		return strResult;
	}
	public String getSDKVersion()
	{
		return "101.16";
	}
	/**
	 * For audio, returns the first four characters of the reply, such as 'C101'; shorter replies,
	 * Bluetooth and other types give an empty string.
	 */
	public String getResponseType()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_BLUETOOTH:
				 break;
			case DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strResponseData.length() >= 4)
					 {	
							strResult = m_strResponseData.substring(0, 4);
					 }
				}
				catch (Exception ex)
				{
				
				}
				break;
		 }
		return strResult;
	}
	/**
	 * Resets every per-reply field before a new reply is parsed. m_strTLVVersion, m_strDeviceName,
	 * m_strConfigParams, the connection flags and the shared CARDDATA_FORMATINDEX survive.
	 */
	public void clearBuffers()
	{
		m_strMaskedTracks = "";
		mStringRxDataBuffer = "";
		m_strFormatCode = "";
		m_strResponseData = "";
		aryCardData = null;
		aryMaskedTracks = null;
		mBoolWaiting4Response = false;
		
		m_strMSLocalMerchantData = "";
		m_strMSSwipeStatus = "";
		m_strMSSecureData = "";
		m_strDeviceInfo = "";
		m_strDeviceStatus = "";
		m_strDeviceConfig = "";
		m_strAdditionalInfo = "";
		m_strPAN = "";
	}
	/**
	 * Cardholder name. For audio with version 3 or more, and for Bluetooth, it is the text between
	 * the first two '^' of masked track 1; older audio replies give tag 8241 decoded to text.
	 * Audio returns empty when the local merchant data is empty.
	 */
	public String getCardName()
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strMSLocalMerchantData.length() > 0)
					{
						if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						{
							strResult = getNameFromMaskedTrack1();
						}
						else
						{
							strResult = getTagValue(DEVICE_TAG_CARD_NAME,m_strMSLocalMerchantData);
							if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
						}
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					strResult = getNameFromMaskedTrack1();
			   }
			   catch (Exception ex)
			   {
			   }
			   break;
		}
		return strResult;
	}
	/**
	 * First six characters of m_strPAN for Bluetooth and newer audio replies (empty if it is
	 * shorter), or tag 8242 decoded to text for older audio replies.
	 */
	public String getCardIIN()
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
				
					if (m_strMSLocalMerchantData.length() > 0)
					{
						if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
				        {
							if (m_strPAN.length() >= 6)
							{
								strResult = m_strPAN.substring(0, 6);
					    		
							}
				        }
						else
			        	{
							strResult = getTagValue(DEVICE_TAG_CARD_IIN,m_strMSLocalMerchantData);
							if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
			        	}
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
			    {
					if (m_strPAN.length() >= 6)
					{
						strResult = m_strPAN.substring(0, 6);
			    		
					}
			   }
			   catch (Exception ex)
			   {
			   }
			   break;
			   
		}
		return strResult;
	}
	/**
	 * First four characters of the seven-character block after the PAN (from getAdditionalInfo),
	 * or tag 8244 decoded to text for older audio replies. The block must be longer than six
	 * characters; a shorter one gives an empty string.
	 */
	public String getCardExpDate()
	{
		String strResult = "";
		String strTemp = "";
		
		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strMSLocalMerchantData.length() > 0)
					{
						if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						{
							strTemp = getAdditionalInfo();
							if (strTemp.length() > 6)
							{
								strResult = strTemp.substring(0,4);
							}
						}
						else
						{
							strResult = getTagValue(DEVICE_TAG_CARD_EXPDATE,m_strMSLocalMerchantData);
							if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
						}
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					strTemp = getAdditionalInfo();
					if (strTemp.length() > 6)
					{
						strResult = strTemp.substring(0,4);
					}
			   }
			   catch (Exception ex)
			   {
			   }
			   break;
			   
		}
		return strResult;
	}
	/**
	 * Last four characters of m_strPAN, which must be longer than four; '4123450005006789' gives
	 * '6789'. Older audio replies use tag 8243 decoded to text.
	 */
	public String getCardLast4()
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case	DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strMSLocalMerchantData.length() > 0)
					{
						if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						{
							if (m_strPAN.length() > 4)
							{
								strResult = m_strPAN.substring(m_strPAN.length() - 4);
								
							}	
								
						}
						else
						{
							strResult = getTagValue(DEVICE_TAG_CARD_LAST4,m_strMSLocalMerchantData);
							if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
						}
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (m_strPAN.length() > 4)
					{
						strResult = m_strPAN.substring(m_strPAN.length() - 4);
						
					}
			   }
			   catch (Exception ex)
			   {
			   }
			   break;
			   
		}
		return strResult;
	}
	/**
	 * Everything after the first four characters of the getAdditionalInfo block, so a
	 * seven-character block yields three characters; older audio replies use tag 8245 decoded to
	 * text.
	 */
	public String getCardServiceCode()
	{
		String strResult = "";
		String strTemp = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strMSLocalMerchantData.length() > 0)
					{
						if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						{
							strTemp = getAdditionalInfo();
							if (strTemp.length() > 6)
							{
								strResult = strTemp.substring(4);
							}
						}
						else
						{
							strResult = getTagValue(DEVICE_TAG_CARD_SVCCODE,m_strMSLocalMerchantData);
							if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
						}
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					strTemp = getAdditionalInfo();
					if (strTemp.length() > 6)
					{
						strResult = strTemp.substring(4);
					}
			   }
			   catch (Exception ex)
			   {
			   }
			   break;
        }
		return strResult;
	}
	/**
	 * For Bluetooth, and for audio secure data with version 3 or more, returns the length of
	 * m_strPAN. Otherwise it parses tag 8246 as hex, so '10' gives 16. Errors and missing data
	 * give 0.
	 */
	public int getCardPANLength()
	{
		int iResult = 0;
		String strResult = "";
		switch (m_iDeviceType)
		{
			case	DEVICE_TYPE_AUDIO:
				try
				{
					if ((m_strMSSecureData.length() > 0) &&  (m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
					{	
						iResult = m_strPAN.length();
					}
					else if (m_strMSLocalMerchantData.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_PAN_LENGTH,m_strMSLocalMerchantData);
						if (strResult.length() > 0)
			    		{
			    			iResult = Integer.parseInt(strResult,16);
			    		}
			    	}
			   }
			   catch (Exception ex)
			   {
			   }
			   break;	
			case	DEVICE_TYPE_BLUETOOTH:
				try
				{
					iResult = m_strPAN.length();
			   }
			   catch (Exception ex)
			   {
			   }
				break;
		}
		return iResult;
	}
	/**
	 * Audio only, and only with version 3 or more: tag 8308 from the secure data as raw hex.
	 */
	public String getHashCode()
	{
		String strResult = "";
		switch (m_iDeviceType)
		{
			case	DEVICE_TYPE_AUDIO:
				try
				{
					if ((m_strMSSecureData.length() > 0) &&  (m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
					{
						strResult = getTagValue(DEVICE_TAG_HASHCODE,m_strMSSecureData);
					}
			   }
			   catch (Exception ex)
			   {
			   }
				   break;	
		}
		return strResult;
	}
	/**
	 * Audio only: tag 8261 from the swipe status, as raw hex.
	 */
	public String getCardStatus()
	{
		String strResult = "";
		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strMSSwipeStatus.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_STATUS_CARD,m_strMSSwipeStatus);
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;

		}
		return strResult;
	}
	/**
	 * Audio reads tag 8262 from the swipe status. Bluetooth builds two characters per track from
	 * the encrypted track fields: '01' for '%E?', ';E?' or '+E?', '02' for an empty field, and
	 * '00' otherwise. Track 1 normal, track 2 empty and track 3 '+E?' give '000201'.
	 */
	public String getTrackDecodeStatus()
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strMSSwipeStatus.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_STATUS_TRACKS,m_strMSSwipeStatus);
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					String tstrTrack1 = getTrack1();
					String tstrTrack2 = getTrack2();
					String tstrTrack3 = getTrack3();
					String tstrTrack1Error = "00";
					String tstrTrack2Error = "00";
					String tstrTrack3Error = "00";
					if (tstrTrack1.equalsIgnoreCase("%E?"))
					{
						tstrTrack1Error = "01";
					}
					else if (tstrTrack1.equalsIgnoreCase(""))
					{
						tstrTrack1Error = "02";
					}
					if (tstrTrack2.equalsIgnoreCase(";E?"))
					{
						tstrTrack2Error = "01";
					}
					else if (tstrTrack2.equalsIgnoreCase(""))
					{
						tstrTrack2Error = "02";
					}
					if ((tstrTrack3.equalsIgnoreCase("+E?")) || (tstrTrack3.equalsIgnoreCase(";E?")))
					{
						tstrTrack3Error = "01";
					}
					else if (tstrTrack3.equalsIgnoreCase(""))
					{
						tstrTrack3Error = "02";
					}
					strResult = tstrTrack1Error + tstrTrack2Error + tstrTrack3Error;
					
				}
				catch (Exception ex)
				{
				}
				break;
		}
		return strResult;
	}
	/**
	 * Audio reads tag 8120 from device information; Bluetooth returns the constant '01'.
	 */
	public String getCapMSR()
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strDeviceInfo.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_CAPS_MSR,m_strDeviceInfo);
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					strResult = "01";
				}
				catch (Exception ex)
				{
				}
				break;

		}
		return strResult;
	}
	/**
	 * Audio reads tag 8121 from device information; Bluetooth returns the constant '07'.
	 */
	public String getCapTracks()
	{
		String strResult = "";

		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					if (m_strDeviceInfo.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_CAPS_TRACKS,m_strDeviceInfo);
					}
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					strResult = "07";
				}
				catch (Exception ex)
				{
				}
				break;

		}
		return strResult;
	}
	/**
	 * Audio reads tag 8122 from device information; Bluetooth returns the constant '0001'.
	 */
	public String getCapMagStripeEncryption()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					if (m_strDeviceInfo.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_CAPS_MSR_ENCRYPTION,m_strDeviceInfo);
					}
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
		    case DEVICE_TYPE_BLUETOOTH:
		    	try
		    	{
		    		strResult = "0001";
		    	}
		    	catch (Exception ex)
		    	{
		    	}
		    	 break;

        }
		return strResult;
	}	
	/**
	 * Audio reads tag 8123 from device information; Bluetooth returns the constant '01'.
	 */
	public String getCapMagnePrint()
	{
		String strResult = "";

		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					if (m_strDeviceInfo.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_CAPS_MAGNEPRINT,m_strDeviceInfo);
					}
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
		    case DEVICE_TYPE_BLUETOOTH:
		    	try
		    	{
		    		strResult = "01";
		    	}
		    	catch (Exception ex)
		    	{
		    	}
		    	 break;
          
        }
		return strResult;
	}
	/**
	 * Audio reads DEVICE_TAG_CAPS_MAGNEPRINT_ENCRYPTION from device information; Bluetooth returns
	 * the constant '01'.
	 */
	public String getCapMagnePrintEncryption()
	{
		String strResult = "";

		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					if (m_strDeviceInfo.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_CAPS_MAGNEPRINT_ENCRYPTION,m_strDeviceInfo);
					}
			   }
			   catch (Exception ex)
			   {
		    }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					strResult = "01";
				}
				catch (Exception ex)
				{
				}
				break;
		}
		
		return strResult;
	}
	/**
	 * Audio reads tag 8125 from device information; Bluetooth returns the constant '00'.
	 */
	public String getCapMagneSafe20Encryption()
	{
		String strResult = "";

		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					if (m_strDeviceInfo.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_CAPS_MAGNESAFE20,m_strDeviceInfo);
					}
			   }
			   catch (Exception ex)
			   {
		    }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					strResult = "00";
				}
				catch (Exception ex)
				{
				}
				break;
		}

		return strResult;
	}
	/**
	 * Audio only: tag 8140 from device information parsed as hex, so '64' gives 100; missing,
	 * empty or unparsable values give 0.
	 */
	public long getBatteryLevel()
	{
		long lResult = 0;
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
		    		if (m_strDeviceInfo.length() > 0)
		    		{			
						strResult = getTagValue(DEVICE_TAG_DEVICE_STATUS_BETTERYLEVEL,m_strDeviceInfo);
						if (strResult != null)
						{
			    			if (strResult.length() > 0)
			    			{
			    				lResult = Long.parseLong(strResult,16);
			    			}
						}
		    		}
			    }
			    catch (Exception ex)
			    {
		        }
		    	break;
        }
		return lResult;
	}
	/**
	 * Audio only: tag 8141 from device information parsed as hex, so '01F4' gives 500; anything
	 * unparsable gives 0.
	 */
	public long getSwipeCount()
	{
		long lResult = 0;
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
		    		if (m_strDeviceInfo.length() > 0)
		    		{
						strResult = getTagValue(DEVICE_TAG_DEVICE_STATUS_SWIPECOUNT,m_strDeviceInfo);
						if (strResult != null)
						{
			    			if (strResult.length() > 0)
			    			{
			    				lResult = Long.parseLong(strResult,16);
			    			}
						}
		    		}
			    }
			    catch (Exception ex)
			    {
		        }
		    	break;
        }
		return lResult;
	}
	/**
	 * Audio only: looks up the caller's four-character tag inside the configuration container from
	 * the last non-swipe reply.
	 */
	public String getDeviceConfig(String lpConfigType)
	{
		String strResult = "";

		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
		    		if (m_strDeviceConfig.length() > 0)
		    		{
		    			strResult = getTagValue(lpConfigType,m_strDeviceConfig);
		    		}
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
        }
		return strResult;
	}
	/**
	 * Audio only: reads the version tag straight from the device information container instead of
	 * returning m_strTLVVersion.
	 */
	public String getTLVVersion()
	{
		String strResult = "";

		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
		    		if (m_strDeviceInfo.length() > 0)
		    		{
		    			strResult = getTagValue(DEVICE_TAG_TLVVERSION,m_strDeviceInfo);
		    		}
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
        }
		return strResult;
	}
	/**
	 * Audio only: tag 8103 from device information, decoded to text.
	 */
	public String getFirmware()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
		    		if (m_strDeviceInfo.length() > 0) {
		    		
							strResult = getTagValue(DEVICE_TAG_DEVICE_MAINFIRMWARE,m_strDeviceInfo);
							if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
		    		}
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
        }
		return strResult;
	}
	/**
	 * Audio decodes tag 8104 from device information; Bluetooth returns the name captured when the
	 * link connected.
	 */
	public String getDeviceName()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
		    		if (m_strDeviceInfo.length() > 0) {
		    		
        				strResult = getTagValue(DEVICE_TAG_DEVICE_MODELNAME,m_strDeviceInfo);
							if (strResult.length() > 0)
				    		{
				    			return new String(hexStringToByteArray(strResult),"US-ASCII");
				    		}
	    			}
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
		    case DEVICE_TYPE_BLUETOOTH:
		    	try
		    	{
		    		strResult = m_strDeviceName;
		    	}
		    	catch (Exception ex)
		    	{
		    	}
		    	break;

        }
		return strResult;
	}
	
	/**
	 * Audio reads tag 8001 from the swipe status; Bluetooth returns field 1 when the reply has the
	 * full field count.
	 */
	public String getEncryptionStatus()
	{
		String strResult  = "";
		
		switch (m_iDeviceType)
	    {
	        case DEVICE_TYPE_AUDIO:
	        	try 	
	        	{
					if (m_strMSSwipeStatus.length() > 0)
					{
						try
						{
							strResult = getTagValue(DEVICE_TAG_STATUS_OPERATION,m_strMSSwipeStatus);
						}
						catch (Exception ex)
						{
						}
					}
				} 
	        	catch (Exception e1)  
	        	{
				}
	    		break;
	        case DEVICE_TYPE_BLUETOOTH:
	        	try
	        	{
	        		if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
	        		{
	        			strResult = aryCardData[CARDDATA_DEVICE_ENCRYPTION_STATUS]; 
	        		}
	        	}
	        	catch (Exception ex)
	        	{
	        		
	        	}
	        	break;
	    }
		return strResult;
	}
	/**
	 * Encrypted track 1 as raw hex for audio. Version 3 or more reads only tag 830A; older replies
	 * try 830A and then 8211. Bluetooth returns field 2.
	 */
	public String getTrack1()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					
					 if (m_strMSSecureData.length() > 0) 
					 {
						 if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						 {
							strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK1_RAW,m_strMSSecureData);
						 }
						 else
						 {
							 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK1_RAW,m_strMSSecureData);
							 if (strResult.length() == 0)
							 {
								 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK1,m_strMSSecureData);
							 }
						 }
					 }
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
					{
						strResult = aryCardData[CARDDATA_ENCRYPTED_TRACK1]; 
					}
				}
				catch (Exception ex)
				{
					
				}
				break;
		}
		
		return strResult;
	}
	/**
	 * Same as track 1 with tags 830B and then 8212; Bluetooth returns field 3.
	 */
	public String getTrack2()
	{
		String strResult = "";

		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					 if (m_strMSSecureData.length() > 0) 
					 {
						 if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						 {
							 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK2_RAW,m_strMSSecureData);
						 }
						 else
						 {
							 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK2_RAW,m_strMSSecureData);
							 if (strResult.length() == 0)
							 {
								 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK2,m_strMSSecureData);
							 }
						 }	
					 }
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
					{
						strResult = aryCardData[CARDDATA_ENCRYPTED_TRACK2]; 
					}
				}
				catch (Exception ex)
				{
					
				}
				break;
			
        }
		
		return strResult;
	}
	/**
	 * Same as track 1 with tags 830C and then 8213; Bluetooth returns field 4.
	 */
	public String getTrack3()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					 if (m_strMSSecureData.length() > 0) 
					 {
						 if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						 {
							 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK3_RAW,m_strMSSecureData);
						 }
						 else
						 {
							 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK3_RAW,m_strMSSecureData);
							 if (strResult.length() == 0)
							 {
								 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_TRACK3,m_strMSSecureData);
							 }
						 }
					 }	
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
					{
						strResult = aryCardData[CARDDATA_ENCRYPTED_TRACK3]; 
					}
				}
				catch (Exception ex)
				{
					
				}
				break;

        }

		return strResult;
	}
	/**
	 * Masked track 1. Newer audio replies decode tag 8221 to text. Older ones synthesize '%B' +
	 * PAN + '^' + name + '^' + additional info, padded with '0' to 77 characters and closed by
	 * '?'. Bluetooth returns the first masked-track piece starting with '%'.
	 */
	public String getTrack1Masked()
	{
		String strResult = "";
				
		switch (m_iDeviceType)
		{
			case DEVICE_TYPE_AUDIO:
				try
				{
					 if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
					 {
						 if (m_strMSLocalMerchantData.length() > 0) 
						 {
							 strResult = getTagValue(DEVICE_TAG_MASKED_TRACK1,m_strMSLocalMerchantData); 
							 if (strResult.length() > 0)
					    		{
					    			return new String(hexStringToByteArray(strResult),"US-ASCII");
					    		}
						 }
					 }
					 else
					 {
						 // The synthesized form needs m_strPAN, which setDeviceResponse fills only
						 // when the IIN, last-four and length tags were all present.
						 if (m_strPAN.length() > 0)
						 {
							 String strTemp = "";
							 // %S upper-cases each value. getCardName takes its tag branch here,
							 // because this code runs only below version 3, so it does not call
							 // back into this method.
							 strTemp = String.format("%%B%S^%S^%S", m_strPAN,getCardName(),m_strAdditionalInfo);
							 strResult = strTemp;
							 // Pads to 77 characters before the end sentinel: a 16-digit PAN, a
							 // 3-character name and 7 characters of info make 30 characters, so 47
							 // zeros are added, then '?' for 78 in all.
							 for (int i = strTemp.length(); i < MAX_TK1_LENGTH; i++)
							 {
								 strResult = strResult + "0"; 
							 }
							 strResult += "?";
						 }
					 }
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					String strTemp = "";
					// The Bluetooth pieces lost their '?' when the field was split, so the result
					// has no end sentinel.
					for (int i=0; i < aryMaskedTracks.length; i++)
					{
						strTemp = aryMaskedTracks[i];
						if (strTemp.startsWith("%"))
						{
							strResult	= strTemp;
							break;
						}
					}
				}
				catch (Exception ex)
				{
				}
				break;
		}
		
		return strResult;
	}
	/**
	 * Masked track 2, built like track 1 but as ';' + PAN + '=' + additional info, padded to 38
	 * characters and closed by '?'; Bluetooth picks the piece starting with ';'.
	 */
	public String getTrack2Masked()
	{
		String strResult = "";
				
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					 if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
					 {
						 if (m_strMSLocalMerchantData.length() > 0) 
						 {
							 strResult = getTagValue(DEVICE_TAG_MASKED_TRACK2,m_strMSLocalMerchantData); 
							 if (strResult.length() > 0)
					    		{
					    			return new String(hexStringToByteArray(strResult),"US-ASCII");
					    		}
						 }
					 }	
					 else
					 {
						 if (m_strPAN.length() > 0)
						 {
							 String strTemp = "";
							 strTemp = String.format(";%S=%S",m_strPAN,m_strAdditionalInfo);
							 strResult = strTemp;
							 // A 16-digit PAN and 7 characters of info give 25 characters, so 13
							 // zeros are added before '?'.
							 for (int i = strTemp.length(); i < MAX_TK2_LENGTH; i++)
							 {
								 strResult = strResult + "0"; 
							 }
							 strResult += "?";
						 }
					 }				 
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					String strTemp = "";
					for (int i=0; i < aryMaskedTracks.length; i++)
					{
						strTemp = aryMaskedTracks[i];
						if (strTemp.startsWith(";"))
						{
							strResult = strTemp;
							break;
						}
					}
				}
				catch (Exception ex)
				{
				}
				break;
        }
		
		return strResult;
	}
	/**
	 * Masked track 3 comes only from newer audio replies (tag 8233 decoded to text) and from
	 * Bluetooth pieces starting with '+'; older audio replies return an empty string.
	 */
	public String getTrack3Masked()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					 if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
					 {
						 if (m_strMSLocalMerchantData.length() > 0) 
						 {
							 strResult = getTagValue(DEVICE_TAG_MASKED_TRACK3,m_strMSLocalMerchantData); 
							 if (strResult.length() > 0)
					    		{
					    			return new String(hexStringToByteArray(strResult),"US-ASCII");
					    		}
						 }
					 }
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					String strTemp = "";
					for (int i=0; i < aryMaskedTracks.length; i++)
					{
						strTemp = aryMaskedTracks[i];
						if (strTemp.startsWith("+"))
						{
							strResult	= strTemp;
							break;
						}
					}
				}
				catch (Exception ex)
				{
				}
				break;

        }
		return strResult;
	}
	/**
	 * Audio joins the three masked tracks; Bluetooth returns field 0 unsplit, with its '?'
	 * separators intact.
	 */
	public String getMaskedTracks()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
		    		strResult  = getTrack1Masked() + getTrack2Masked() + getTrack3Masked();
			   }
			   catch (Exception ex)
			   {
			   }
				break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
					{
						strResult = aryCardData[CARDDATA_MASKEDTRACKS]; 
					}
				}
				catch (Exception ex)
				{
					
				}
				break;

        }
		return strResult;
	}
	/**
	 * Raw hex from the secure data. Newer audio replies read 830D; older ones read 830D and then
	 * 8214. Bluetooth returns field 6.
	 */
	public String getMagnePrint()
	{
		String strResult = "";

		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					if (m_strMSSecureData.length() > 0) 
					{  
						 if ((m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
						 {
							 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_MAGNEPRINT_RAW,m_strMSSecureData);
						 }
						 else
						 {
							 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_MAGNEPRINT_RAW,m_strMSSecureData);
							 if (strResult.length() == 0)
							 {
								 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_MAGNEPRINT,m_strMSSecureData);
							 }
						 }
					}
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					 if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
			    	 {
			    		strResult = aryCardData[CARDDATA_ENCRYPTED_MAGNEPRINT]; 
			    	 }
				}
				catch (Exception ex)
				{
					
				}
				break;
        }
		
		return strResult;
	}
	/**
	 * Audio with version 3 or more reads tag 830E from the secure data; Bluetooth returns field 5.
	 */
	public String getMagnePrintStatus()
	{
		String strResult = "";
		
		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					if ((m_strMSSecureData.length() > 0) &&  (m_strTLVVersion.length() > 0) && (Integer.parseInt(m_strTLVVersion) >= 3))
					 {
						 strResult = getTagValue(DEVICE_TAG_ENCRYPTED_MAGNEPRINT_STS,m_strMSSecureData);
					 }
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
		    		{
						strResult = aryCardData[CARDDATA_MAGNEPRINT_STATUS]; 
		    		}
		    	}
				catch (Exception ex)
		    	{
					
		    	}
				break;
        }
		
		return strResult;
	}
	/**
	 * Audio reads tag 8301 from the secure data; Bluetooth returns field 9.
	 */
	public String getKSN()
	{
		String strResult = "";

		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
					if (m_strMSSecureData.length() > 0)
					{
						strResult = getTagValue(DEVICE_TAG_MSR_KEYID,m_strMSSecureData);
					}	
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
		    		{
						strResult = aryCardData[CARDDATA_DEVICE_KSN]; 
		    		}
		    	}
				catch (Exception ex)
		    	{
					
		    	}
				break;
        }
 
		return strResult;
	}
	/**
	 * Audio reads tag 8309 from the secure data; Bluetooth returns field 8.
	 */
	public String getSessionID()
	{
		String strResult = "";

		switch (m_iDeviceType)
        {
        	case DEVICE_TYPE_AUDIO:
		    	try
		    	{
			    	
					if (m_strMSSecureData.length() > 0) 
					{
						strResult = getTagValue(DEVICE_TAG_ENCRYPTED_SESSIONID,m_strMSSecureData);
					}
			   }
			   catch (Exception ex)
			   {
			   }
		    	break;
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
		    		{
						strResult = aryCardData[CARDDATA_ENCRYPTED_SESSIONID]; 
		    		}
		    	}
				catch (Exception ex)
		    	{
					
		    	}
				break;
        }
		return strResult;
	}	
	/**
	 * Bluetooth only: field 10 parsed as hex, so '1A2B' gives 6699; non-hex text gives 0.
	 */
	public long getCardDataCRC()
	{
		String strCRC = "";
		long lResult = 0;
		
		switch (m_iDeviceType)
        {
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					if (aryCardData.length >= CARDDATA_MIN_FIELDCOUNT)
			    	{
			    		strCRC =  aryCardData[CARDDATA_CRC];
			    		try
				    	{
			    			lResult = Long.valueOf(strCRC,16);
				    	}
				    	catch (NumberFormatException exN)
				    	{
				    		lResult = 0;
				    	}
			    	}
		    	}
				catch (Exception ex)
		    	{
				}
				break;
        }
		return lResult;
	}
	/**
	 * Bluetooth only: the number of '|'-separated fields in the last reply, or 0 before any reply.
	 */
	public int getDataFieldCount()
	{
		int iResult = 0;
		
		switch (m_iDeviceType)
        {
			case DEVICE_TYPE_BLUETOOTH:
				try
				{
					iResult = (aryCardData == null ? 0 : aryCardData.length);
					
		    	}
				catch (Exception ex)
		    	{
					
		    	}
		    	break;
		        
        }
		return iResult;
	}
	/**
	 * Ignored once opened; the transport can change only after closeDevice.
	 */
	public void setDeviceType(int lpiDeviceType)
	{
		if (isOpened) { return;	}
		m_iDeviceType = lpiDeviceType; 
	}
	
	public int getDeviceType()
	{
		return m_iDeviceType; 
	}
	
	/**
	 * Stores the address only when the type is already DEVICE_TYPE_BLUETOOTH, so setDeviceType
	 * must come first.
	 */
	public void setDeviceID(String lpstrDeviceID)
	{
		 switch (m_iDeviceType)
         {
         
         	case DEVICE_TYPE_BLUETOOTH:
		         try
		         {	    	 
		        	 m_strDeviceID = lpstrDeviceID;
		         }
		         catch (Exception ex)
		         {
		         
		         }
		         break;
         }
	}
	
	/**
	 * Replaces the whole mask; for example, 0x07 enables all three DEVICE_EVENT_* flags.
	 */
	public void  listenForEvents(long lpEvents)
	{
		mlDeviceEvents = lpEvents;
	}

	/**
	 * Bluetooth only: passes the text to the comm service, which appends a carriage return; other
	 * device types ignore the call.
	 */
	public void sendCommandToDevice(String lpstrMessage,int iTimeout)
	{
		 
		 switch (m_iDeviceType)
         {
           case DEVICE_TYPE_BLUETOOTH:
        	
		         try
		         {
		        	 mChatService.sendMessage(lpstrMessage);
		        	 // Set once sendMessage returns, whether or not bytes were written, because
		        	 // sendMessage returns quietly when not connected; QueueMessage clears it on
		        	 // the next complete reply.
		        	 mBoolWaiting4Response = true;
		         }
		         catch (Exception ex)
		        {
		         
		         }
		         break;
         }
	}
/******************************************************************
 * Android Crossplatform Audio Functions	
 *****************************************************************/
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Tags for audio replies. C101, C106 and C302 are also the literals in setDeviceResponse's
	 * reply-type test; C201 to C304 name the containers cut out of a reply.
	 */
	private static final String DEVICE_TAG_MSR_SWIPEDATA = "C101";
	private static final String DEVICE_TAG_V5_MSR_SWIPEDATA = "C106";
	private static final String DEVICE_TAG_MSR_SWIPESTATUS = "C201";
	private static final String DEVICE_TAG_MSR_LOCALMERCHANTDATA = "C202";
	private static final String DEVICE_TAG_MSR_SECUREDATA = "C203";
	private static final String DEVICE_TAG_DEVICE_INFORMATION = "C302";
	private static final String DEVICE_TAG_DEVICE_STATUS_L1 = "C303";
	private static final String DEVICE_TAG_DEVICE_CONFIGURATION = "C304";
	
	/**
	 * Field tags that the getters search for inside those containers.
	 */
	private static final String DEVICE_TAG_STATUS_OPERATION = "8001";
	private static final String DEVICE_TAG_DEVICE_SERIAL_INTERNAL = "8101";
	private static final String DEVICE_TAG_DEVICE_SERIAL_SYVIVIA = "8102";
	private static final String DEVICE_TAG_DEVICE_MAINFIRMWARE = "8103";
	private static final String DEVICE_TAG_DEVICE_MODELNAME = "8104";
	private static final String DEVICE_TAG_TLVVERSION = "8109";
	private static final String DEVICE_TAG_CAPS_MSR = "8120";
	private static final String DEVICE_TAG_CAPS_TRACKS = "8121";
	private static final String DEVICE_TAG_CAPS_MSR_ENCRYPTION = "8122";
	private static final String DEVICE_TAG_CAPS_MAGNEPRINT = "8123";
	private static final String DEVICE_TAG_CAPS_MAGNEPRINT_ENCRYPTION = "8123";
	private static final String DEVICE_TAG_CAPS_MAGNESAFE20 = "8125";
	private static final String DEVICE_TAG_DEVICE_STATUS_BETTERYLEVEL = "8140";
	private static final String DEVICE_TAG_DEVICE_STATUS_SWIPECOUNT = "8141";
	private static final String DEVICE_TAG_MASKED_TRACK1 = "8221";
	private static final String DEVICE_TAG_MASKED_TRACK2 = "8222";
	private static final String DEVICE_TAG_MASKED_TRACK3 = "8233";
	private static final String DEVICE_TAG_ENCRYPTED_TRACK1_RAW = "830A";
	private static final String DEVICE_TAG_ENCRYPTED_TRACK2_RAW = "830B";
	private static final String DEVICE_TAG_ENCRYPTED_TRACK3_RAW = "830C";
	
	private static final String DEVICE_TAG_ENCRYPTED_MAGNEPRINT_RAW = "830D";
	private static final String DEVICE_TAG_ENCRYPTED_MAGNEPRINT_STS = "830E";
	private static final String DEVICE_TAG_HASHCODE = "8308";
	private static final String DEVICE_TAG_ENCRYPTED_SESSIONID = "8309";
	
	private static final String DEVICE_TAG_ENCRYPTED_TRACK1 = "8211";
	private static final String DEVICE_TAG_ENCRYPTED_TRACK2 = "8212";
	private static final String DEVICE_TAG_ENCRYPTED_TRACK3 = "8213";
	private static final String DEVICE_TAG_ENCRYPTED_MAGNEPRINT = "8214";
	
	private static final String DEVICE_TAG_CARD_NAME = "8241";
	private static final String DEVICE_TAG_CARD_IIN = "8242";
	private static final String DEVICE_TAG_CARD_LAST4 = "8243";
	private static final String DEVICE_TAG_CARD_EXPDATE = "8244";
	private static final String DEVICE_TAG_CARD_SVCCODE = "8245";
	private static final String DEVICE_TAG_PAN_LENGTH = "8246";
	private static final String DEVICE_TAG_STATUS_CARD = "8261";
	private static final String DEVICE_TAG_STATUS_TRACKS = "8262";
	private static final String DEVICE_TAG_MSR_KEYID = "8301";
	
	/**
	 * Null if createAudioReader threw in the constructor; openDevice then reports
	 * DEVICE_STATE_CANNOT_CONNECT, and the configuration setters return early.
	 */
	AudioReader m_AudioReader;
	/**
	 * Gathers settings from the configuration methods and is pushed to the reader with
	 * setConfiguration after each batch.
	 */
	AudioReaderConfiguration m_AudioReaderConfiguration;
	
	/**
	 * Receives the audio reader's messages on the looper of the thread that builds this object and
	 * routes them through AudioReaderHandlerCallback.
	 */
	private Handler mAudioReaderDataHandler = new Handler(new AudioReaderHandlerCallback());
	/**
	 * Maps audio reader codes onto public messages. Code 2 posts DATA_START if enabled; 3 parses
	 * the reply string in obj and posts DATA_CHANGE if enabled; 4 to 6 post DATA_ERROR; 7 posts
	 * DEVICE_INACTIVITY_TIMEOUT when arg1 is 3 and DATA_ERROR otherwise.
	 */
	private class AudioReaderHandlerCallback implements Handler.Callback {
	    @Override
	    public boolean handleMessage(Message msg) 
	    {	      
	      try
	      {	    	  
	    	  // msg.what values are AudioReader handler codes
		      switch (msg.what) {
		          case 2:
		        	  if ((mlDeviceEvents & DEVICE_EVENT_DATA_START) > 0)
		        	  {
		        		  m_AppHandler.obtainMessage(DEVICE_MESSAGE_DATA_START, "").sendToTarget();
		        	  }
		        	  break;
	              case 3:
	            	  if (msg.obj != null)
	            	  {
            			  m_strResponseData = (String) msg.obj;
            			  // Parsing runs before DATA_CHANGE is posted, so the getters are ready
            			  // when the app handles the message.
            			  setDeviceResponse(m_strResponseData);
            			  if ((mlDeviceEvents & DEVICE_EVENT_DATA_CHANGE) > 0)
        	        	  {
            				  m_AppHandler.obtainMessage(DEVICE_MESSAGE_DATA_CHANGE, m_strResponseData).sendToTarget();
        	        	  }
            		  }
	            	  break;	
	              case 4:
	            	  m_AppHandler.obtainMessage(DEVICE_MESSAGE_DATA_ERROR).sendToTarget();
	            	  break; 
		              
	              case 5:
	            	  m_AppHandler.obtainMessage(DEVICE_MESSAGE_DATA_ERROR).sendToTarget();
	            	  break; 
	              case 6:
	            	  m_AppHandler.obtainMessage(DEVICE_MESSAGE_DATA_ERROR).sendToTarget();
	            	  break; 
		          case 7: 
		        	  if (msg.arg1 == 3)
		        	  {
		        		  m_AppHandler.obtainMessage(DEVICE_INACTIVITY_TIMEOUT).sendToTarget();
		        	  }
		        	  else
		        	  {
		        		  m_AppHandler.obtainMessage(DEVICE_MESSAGE_DATA_ERROR).sendToTarget();	
		        	  }
		        	  break; 
		          default:
		        	  break;
	          }
	      }
	      catch (Exception ex)
	      {
	    	  
	      }
	      // Returning false lets the Handler's own handleMessage run afterwards as well.
	      return false;
	    }
	};
	/**
	 * Both audio helpers do nothing when the reader could not be created.
	 */
	private void stopAudio() 
	{ 
		if (m_AudioReader != null)
		{
			m_AudioReader.stopCommunications();
		}
	}
	private void startAudio() 
	{ 
		if (m_AudioReader != null)
		{
			m_AudioReader.startCommunications(); 
		}
	}
	/**
	 * Starts in audio mode with empty caches, the data-change and data-error flags, the default
	 * audio configuration and a configuration-service client. The Handler argument receives every
	 * public message.
	 */
	public SyviViaSCRA (Handler demo)
	{
		m_strResponseData = "";
		m_strMaskedTracks = "";
		aryCardData = null;
		aryMaskedTracks = null;
		m_iDeviceType = DEVICE_TYPE_AUDIO; 
		m_strDeviceName = "";
		mStringRxDataBuffer = "";
		m_strDeviceID = "";
		mBoolWaiting4Response = false;
		m_AppHandler = demo;
		// Resets the static index shared with any other instance.
		CARDDATA_FORMATINDEX = 0;
		
		isConnected = false; 
		isOpened = false; 
		m_strMSLocalMerchantData = "";
		m_strMSSwipeStatus = "";
		m_strMSSecureData = "";
		m_strDeviceInfo = "";
		m_strDeviceStatus = "";
		m_strDeviceConfig = "";
		m_strAdditionalInfo = "";
		m_strPAN = "";
		m_strTLVVersion ="";
		m_strConfigParams = "";
		
		mlDeviceEvents = (DEVICE_EVENT_DATA_CHANGE | DEVICE_EVENT_DATA_ERROR); 
	
		try
		{
			// Any failure here is swallowed and leaves m_AudioReader null.
			m_AudioReader = AudioReader.createAudioReader(mAudioReaderDataHandler);
		}
		catch (Exception e1)
		{
		}
		m_AudioReaderConfiguration = AudioReaderConfiguration.getDefaultConfiguration();
		 mConfigurationWS = new ConfigurationWS();
	}
	/**
	 * Discards its argument, so the debug strings built throughout the class go nowhere.
	 */
	private void debugMsg(String lpstrMessage)
	{
	} 
	/**
	 * Applies 'KEY=VALUE,KEY=VALUE' audio settings, such as
	 * 'READER_BAUD=4800,LOGIC_INVERTED=true', and does nothing when connected or not in audio
	 * mode. Keys and values are upper-cased and trimmed, and entries without exactly one '=' are
	 * skipped. An unknown key or bad value throws, leaving earlier pairs in the local
	 * configuration object but not pushed to the reader.
	 */
	public void setConfigurationParams(String lpstrParams) throws MTSCRAException
	{
		if ((isConnected) || (m_iDeviceType != DEVICE_TYPE_AUDIO)) {return;	}
		
	    // Stored before the reader check and the parsing, so getConfigurationParam can later read
	    // options such as PAN_MOD10_CHECKDIGIT even when parsing stops early.
	    m_strConfigParams = lpstrParams;
	   	if (m_AudioReader == null) {return;}
	   	
	 	String delimiter = ",";
	 	String[] kvPairs = m_strConfigParams.split(delimiter);
	 	if (kvPairs.length <= 0) { return;	}
	 	
	    delimiter = "=";
	    for(int i = 0; i < kvPairs.length; i++)
	    {
	    	String[] currentPair = kvPairs[i].split(delimiter);
	    	
	    	// 'A=B=C' splits into three parts and is skipped, as is a bare 'A'.
	    	if (currentPair.length == 2)
	    	{
		        String key = currentPair[0].toUpperCase().trim();
		        String value = currentPair[1].toUpperCase().trim();
		        setAudioReaderConfiguration(key,value);
	    	}
	    }
	    // Pushes all settings at once, only after every pair has parsed.
	    m_AudioReader.setConfiguration(m_AudioReaderConfiguration);
	}
	
	/**
	 * Sets one named field of m_AudioReaderConfiguration, parsing the value as int, short or
	 * boolean as the key requires; names match case-insensitively. Unknown names and unparsable
	 * values raise MTSCRAException.
	 */
	private void setAudioReaderConfiguration(String lpstrName, String lpstrValue) throws MTSCRAException 
	{
		try
		{
			debugMsg("setAudioReaderConfiguration:" + lpstrName + "=" + lpstrValue);
			if (lpstrName.equalsIgnoreCase("INPUT_SAMPLE_RATE_IN_HZ"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setInputSampleRateInHz(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("HALF_BIT_LIMIT"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setHalfBitLimit(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_FORMAT"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setInputAudioFormat(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("OUTPUT_AUDIO_FORMAT"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setOutputAudioFormat(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INPUT_CHANNEL_CONFIG"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setInputChannelConfig(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_SOURCE"))
			{
				// Android audio source ids
				try
				{
					// VRECOG, VCALL, MIC, DEFAULT and CAMC map to the MediaRecorder.AudioSource
					// values VOICE_RECOGNITION, VOICE_CALL, MIC, DEFAULT and CAMCORDER; any other
					// value, VCOMM included, is rejected.
					if (lpstrValue.equalsIgnoreCase("VRECOG"))
					{
						m_AudioReaderConfiguration.setInputAudioSource(6);
					}
					else if (lpstrValue.equalsIgnoreCase("VCALL"))
					{
						m_AudioReaderConfiguration.setInputAudioSource(4);
					}
					else if (lpstrValue.equalsIgnoreCase("MIC"))
					{
						m_AudioReaderConfiguration.setInputAudioSource(1);
					}
					else if (lpstrValue.equalsIgnoreCase("DEFAULT"))
					{
						m_AudioReaderConfiguration.setInputAudioSource(0);
					}
					else if (lpstrValue.equalsIgnoreCase("CAMC"))
					{
						m_AudioReaderConfiguration.setInputAudioSource(5);
					}
					else if (lpstrValue.equalsIgnoreCase("VCOMM"))
					{
						throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
					}
					else 
					{
						throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
					}
								
				}
				catch (Exception ex)
				{
					
					// Rethrows with the same message, whichever check failed inside.
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_SOURCE_VRECOG"))
			{
				// The three INPUT_AUDIO_SOURCE_* keys select a source by their name and ignore the
				// value; 3 and 2 are VOICE_DOWNLINK and VOICE_UPLINK.
				try
				{
					m_AudioReaderConfiguration.setInputAudioSource(6);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_SOURCE_VDNLINK"))
			{
				try
				{
					m_AudioReaderConfiguration.setInputAudioSource(3);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INPUT_AUDIO_SOURCE_VUPLINK"))
			{
				try
				{
					m_AudioReaderConfiguration.setInputAudioSource(2);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}	
			else if (lpstrName.equalsIgnoreCase("INTER_PACKET_TIMEOUT_MS"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setInterPacketTimeoutInMs(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INTER_TRANSACTION_TIMEOUT_MS"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setInterTransactionTimeoutInMs(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INTRA_PACKET_TIMEOUT_MS"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setIntraPacketTimeoutInMs(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("LOWER_3BIT_LIMIT"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setLower3BitLimit(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("LOWER_SYNC_SAMPLE_LIMIT"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setLowerSyncSampleLimit(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("MAX_BIT_POSITION"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setMaxBitPosition(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("READER_BAUD"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setReaderBaud(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("SAMPLES_PER_BIT"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setSamplesPerBit(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("UPPER_3BIT_LIMIT"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setUpper3BitLimit(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("UPPER_SYNC_SAMPLE_LIMIT"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setUpperSyncSampleLimit(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("OUTPUT_MODE"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setOutputMode(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("INPUT_SAMPLE_RATE_IN_HZ"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setOutputSampleRateInHz(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("OUTPUT_SAMPLE_RATE_IN_HZ"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setOutputSampleRateInHz(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("OUTPUT_STREAM_TYPE"))
			{
				try
				{
					int iResult = Integer.parseInt(lpstrValue);
					m_AudioReaderConfiguration.setOutputStreamType(iResult);
				}
				catch (Exception ex)
				{
					
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("LOGIC_INVERTED"))
			{
				try
				{
					// parseBoolean never throws: 'TRUE' gives true, and any other text gives
					// false.
					boolean bResult = Boolean.parseBoolean(lpstrValue);
					m_AudioReaderConfiguration.setLogicInverted(bResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("HIGH_COMPARATOR_THRESHOLD"))
			{
				try
				{
					// Values outside -32768..32767 fail parseShort and are reported as invalid.
					short iResult = Short.parseShort(lpstrValue);
					m_AudioReaderConfiguration.setHighComparatorThreshold(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("LOW_COMPARATOR_THRESHOLD"))
			{
				try
				{
					short iResult = Short.parseShort(lpstrValue);
					m_AudioReaderConfiguration.setLowComparatorThreshold(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("HIGH_SAMPLE"))
			{
				try
				{
					short iResult = Short.parseShort(lpstrValue);
					m_AudioReaderConfiguration.setHighSample(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("LOW_SAMPLE"))
			{
				try
				{
					short iResult = Short.parseShort(lpstrValue);
					m_AudioReaderConfiguration.setLowSample(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("LOGIC_HIGH"))
			{
				try
				{
					short iResult = Short.parseShort(lpstrValue);
					m_AudioReaderConfiguration.setLogicHigh(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else if (lpstrName.equalsIgnoreCase("LOGIC_LOW"))
			{
				try
				{
					short iResult = Short.parseShort(lpstrValue);
					m_AudioReaderConfiguration.setLogicHigh(iResult);
				}
				catch (Exception ex)
				{
					throw new MTSCRAException("Invalid Configuration Value:" + lpstrValue);
				}
			}
			else
			{
				// Unknown keys end up here, including options meant only for
				// getConfigurationParam.
				throw new MTSCRAException("Invalid Configuration:" + lpstrName);
					
			}
			
		}
		catch (Exception ex)
		{
			// Every failure leaves as MTSCRAException carrying the inner message.
			throw new  MTSCRAException(ex.getMessage());
		}
		
	}
	/**
	 * Walks the service's configurations and applies each one that has parameters and whose
	 * device-info property 5 equals Build.MODEL, ignoring case; property 5 is where requests store
	 * the model. A single non-matching configuration throws at once; several with none matching
	 * throw after the loop. A response with no configuration holding parameters changes nothing.
	 * The call is ignored when connected, outside audio mode or without a reader.
	 */
	public void setConfigurationResponse(ProcessMessageResponse lpMessageResponse) throws MTSCRAException 
	{
		if ((isConnected) || (m_iDeviceType != DEVICE_TYPE_AUDIO)) {return;	}
		if (m_AudioReader == null) {return;}
		
	    if (lpMessageResponse != null)
	    {
	    	boolean	gbConfigFound = false;
	    	boolean gbParamFound = false;
	    	
	    	if (lpMessageResponse.Payload.SCRAConfigurations.size() > 0)
	    	{
	    		for (int i=0; i < lpMessageResponse.Payload.SCRAConfigurations.size(); i ++)
	    		{
		    		SCRAConfiguration tConfig = (SCRAConfiguration)lpMessageResponse.Payload.SCRAConfigurations.elementAt(i);
		    		if (tConfig.ConfigParams.size() > 0)
		    		{
		    			gbParamFound = true;
		    			String tModel = tConfig.DeviceInfo.getProperty(5).toString();
		    			 
		    			if (tModel != null)
		    			{
	    					if ((tModel.equalsIgnoreCase(Build.MODEL)) == true)
			    			{
	    						gbConfigFound = true;
		    					setConfigurationParams(tConfig);	    						
	    					}
	    					else if (lpMessageResponse.Payload.SCRAConfigurations.size() == 1)
			    			{
	    						// With exactly one candidate, a model mismatch is reported
	    						// directly.
	    						throw new MTSCRAException("Configuration does not match the device");
	    					}
			    		}
		    		}
		    	} 		
	    	}
	    	// setConfigurationParams already pushed each matching set; this pushes the final
	    	// combined settings once more.
	    	if (gbConfigFound)
	    	{
	    		m_AudioReader.setConfiguration(m_AudioReaderConfiguration);	
	    	}
	    	else if (gbParamFound == true)
	    	{
	    		throw new MTSCRAException("No matching configuration found for this device");
	    	}
	    }
	}
	
	/**
	 * Parses configuration XML through the service client and applies it like a service response.
	 * An empty string does nothing, and a parse failure throws from getConfigurationResponse.
	 */
	public void setConfigurationXML(String lpstrXML) throws MTSCRAException
	{
		if ((isConnected == true) || (m_iDeviceType != DEVICE_TYPE_AUDIO))  { return; }
		if (m_AudioReader == null) {return;}
		
		if (lpstrXML.length() > 0)
	    {
			ProcessMessageResponse pMessageResponse = getConfigurationResponse(lpstrXML); 
			if (pMessageResponse != null)
			{
				setConfigurationResponse(pMessageResponse);
			}
			else
			{
				debugMsg("Configuration Not Found");
			}
	    }	
	}
	
	/**
	 * Checks the configuration's required SDK version, applies its parameters and pushes them to
	 * the reader. Null or empty configurations, and calls made while connected or outside audio
	 * mode, do nothing.
	 */
	public void setConfigurationParams(SCRAConfiguration lpConfig) throws MTSCRAException
	{
		debugMsg("setConfigurationParams");
		if ((isConnected == true) || (m_iDeviceType != DEVICE_TYPE_AUDIO))  { return; }
		if (m_AudioReader == null) {return;}
		if (lpConfig == null) {return;}
		if (lpConfig.ConfigParams.size() <= 0) {return;}
		
		// ReaderType property 3 carries the SDK version, the same slot that requests fill with
		// getSDKVersion.
		String tSDKVersionWeb = (String)lpConfig.ReaderType.getProperty(3);
		if (tSDKVersionWeb.length() > 0)
		{
			// Uses plain String.compareTo ordering: '101.20' against '101.16' first differs at '2'
			// versus '1', so it is greater and the configuration is refused.
			if (tSDKVersionWeb.compareTo(getSDKVersion()) > 0)
			{
				debugMsg("SDK Update is Required");
				throw new MTSCRAException("Device not supported on current SDK. Device requires SDK version " + tSDKVersionWeb + " or greater");
			}
		}
		
		// Each parameter goes through the same name switch as the string form, so one bad name
		// stops the rest and skips the push below.
		for(int j = 0; j < lpConfig.ConfigParams.size(); j++)
		{
			setAudioReaderConfiguration(((ConfigParam)lpConfig.ConfigParams.elementAt(j)).Name, ((ConfigParam)lpConfig.ConfigParams.elementAt(j)).Value);
		}
		
		m_AudioReader.setConfiguration(m_AudioReaderConfiguration);
	}
	
	/**
	 * Fetches a configuration from the service and applies it; service errors surface as
	 * MTSCRAException from getConfigurationResponse.
	 */
	public void setConfiguration(String lpstrUsername, String lpstrPassword, int lpiReaderType, SCRAConfigurationDeviceInfo lpDeviceInfo, String lpstrAddress, int lpTimeout) throws MTSCRAException
	{
		ProcessMessageResponse pResponse = getConfigurationResponse(lpstrUsername, lpstrPassword, lpiReaderType, lpDeviceInfo, lpstrAddress,  lpTimeout);
		if (pResponse != null)
		{
			setConfigurationResponse(pResponse);
		}
	}
	
	/**
	 * Builds a request naming the reader type, this SDK version and the phone (the caller's device
	 * info, or 'Android' plus the upper-cased Build.MODEL). The service client fills an empty
	 * response object, which is returned when the client reports 'OK'; any other status text is
	 * thrown.
	 */
	public ProcessMessageResponse getConfigurationResponse(String lpstrUsername, String lpstrPassword, int lpiReaderType, SCRAConfigurationDeviceInfo lpDeviceInfo, String lpstrAddress, int lpTimeout) throws MTSCRAException
	{
		ProcessMessageRequest pMessageRequest = new ProcessMessageRequest();
		ProcessMessageResponse pMessageResponse = new ProcessMessageResponse();
		pMessageResponse.Payload = new ResponsePayload();
		pMessageResponse.Payload.SCRAConfigurations = new ArrayOfSCRAConfiguration();
		pMessageResponse.Payload.StatusCode = new StatusCode();
		pMessageResponse.Payload.Version = "";
		pMessageRequest.Payload = new RequestPayload();
				
		pMessageRequest.Payload.ReaderType = new SCRAConfigurationReaderType();
		pMessageRequest.Payload.ReaderType.setProperty(0, "1");
		pMessageRequest.Payload.ReaderType.setProperty(3, getSDKVersion());
		pMessageRequest.Payload.ReaderType.setProperty(1, String.valueOf(lpiReaderType));
		if (lpDeviceInfo != null)
		{
			pMessageRequest.Payload.DeviceInfo = lpDeviceInfo;
		}
		else
		{
			// Property 3 receives the platform name and property 5 the model, which
			// setConfigurationResponse later compares with Build.MODEL.
			pMessageRequest.Payload.DeviceInfo = new SCRAConfigurationDeviceInfo();
			pMessageRequest.Payload.DeviceInfo.setProperty(3, "Android");
			pMessageRequest.Payload.DeviceInfo.setProperty(5, Build.MODEL.toUpperCase());
		}
		pMessageRequest.Payload.Version = "1";
		
		String strResult = mConfigurationWS.getConfiguration(lpstrUsername,lpstrPassword,lpstrAddress,pMessageRequest,pMessageResponse,lpTimeout);
		if (strResult.equalsIgnoreCase("OK"))
		{
			return pMessageResponse;
		}
		else
		{
			throw new MTSCRAException(strResult);
			
		}
	}
	/**
	 * Sends the same request as getConfigurationResponse but returns the service's XML text
	 * unparsed; text starting with 'Error:' is thrown instead.
	 */
	public String getConfigurationXML(String lpstrUsername, String lpstrPassword, int lpiReaderType, SCRAConfigurationDeviceInfo lpDeviceInfo, String lpstrAddress, int lpTimeout) throws MTSCRAException
	{
		ProcessMessageRequest pMessageRequest = new ProcessMessageRequest();
		ProcessMessageResponse pMessageResponse = new ProcessMessageResponse();
		pMessageRequest.Payload = new RequestPayload();
		pMessageRequest.Payload.ReaderType = new SCRAConfigurationReaderType();
		pMessageRequest.Payload.ReaderType.setProperty(3, getSDKVersion());
		pMessageRequest.Payload.ReaderType.setProperty(0, "1");
		pMessageRequest.Payload.ReaderType.setProperty(1, String.valueOf(lpiReaderType));
		
		if (lpDeviceInfo != null)
		{
			pMessageRequest.Payload.DeviceInfo = lpDeviceInfo;
		}
		else
		{
			pMessageRequest.Payload.DeviceInfo = new SCRAConfigurationDeviceInfo();
			pMessageRequest.Payload.DeviceInfo.setProperty(3, "Android");
			pMessageRequest.Payload.DeviceInfo.setProperty(5, Build.MODEL.toUpperCase());
		}
		pMessageRequest.Payload.Version = "1";
		pMessageResponse.Payload = new ResponsePayload();
		pMessageResponse.Payload.SCRAConfigurations = new ArrayOfSCRAConfiguration();
		pMessageResponse.Payload.StatusCode = new StatusCode();
		pMessageResponse.Payload.Version = "";
		
		String strResult = mConfigurationWS.getConfigurationXML(lpstrUsername,lpstrPassword,lpstrAddress,pMessageRequest,null,lpTimeout);
		if ((strResult.startsWith("Error:") == false))
		{
			return strResult;
		}
		else
		{
			throw new MTSCRAException(strResult);
		}
	}


	/**
	 * Parses XML obtained earlier into a response object; the client returns 'OK' on success, and
	 * any other text is thrown.
	 */
	public  ProcessMessageResponse getConfigurationResponse(String lpstrXML) throws MTSCRAException
	{
		ProcessMessageResponse pMessageResponse = new ProcessMessageResponse();
		pMessageResponse.Payload = new ResponsePayload();
		pMessageResponse.Payload.SCRAConfigurations = new ArrayOfSCRAConfiguration();
		pMessageResponse.Payload.StatusCode = new StatusCode();
		pMessageResponse.Payload.Version = "";
		
		String strResult = mConfigurationWS.setConfigurationResponse(lpstrXML,pMessageResponse);
		if (strResult.equalsIgnoreCase("OK"))
		{
			return pMessageResponse;
		}
		else
		{
			throw new MTSCRAException(strResult);
		}
	}

	/**
	 * Looks up an option in m_strConfigParams by substring, not exact key: the first
	 * comma-separated entry that contains the tag and an '=' wins. Its value comes back
	 * upper-cased and trimmed, so 'pan_mod10_checkdigit = false' gives 'FALSE'; a missing option
	 * gives an empty string.
	 */
	private String getConfigurationParam(String lpstrTag)
	{
		String strResult = "";
		if (m_strConfigParams.length() > 0)
		{
			try
			{
				String[] aryConfig = m_strConfigParams.split(",");
				if (aryConfig.length > 0)
				{
					for (int i = 0; i < aryConfig.length; i++)
					{
						
						if (aryConfig[i].toUpperCase().indexOf(lpstrTag.toUpperCase()) != -1)
						{
							String[] aryTemp = aryConfig[i].toUpperCase().split("=");
							if (aryTemp.length > 1)
							{
								strResult = aryTemp[1].trim();
								break;
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				
			}
		}	
		return strResult;
	}

	/**
	 * Reflects isConnected, which openDevice sets for audio and Bluetooth state messages set for
	 * Bluetooth.
	 */
	public boolean 	isDeviceConnected()
	{
		
		return isConnected;
	}
	/**
	 * Audio stops the reader, posts DEVICE_STATE_DISCONNECTED and clears both flags at once.
	 * Bluetooth only stops the comm service; the flags and the disconnected message follow when
	 * its STATE_NONE change reaches mBluetoothHandler.
	 */
	public void	closeDevice()
	{
		if (m_iDeviceType == DEVICE_TYPE_AUDIO)
		{
			try
			{
				stopAudio();
				m_AppHandler.obtainMessage(DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_DISCONNECTED,-1).sendToTarget();
				isOpened = false; 
				isConnected = false; 
				
			}
			catch (Exception ex)
			{
				isConnected = false; 
				isOpened = false; 
				
			}
		}
		else if (m_iDeviceType == DEVICE_TYPE_BLUETOOTH)
		{
			try
		    {
		        if (mChatService != null)
		        {
		        	mChatService.stop();
		        }
		     }
		     catch (Exception ex)
		     {
		        	
		     }
			
		}
	}
	
	/**
	 * Does nothing once opened. Audio starts the reader and reports connected straight away, or
	 * reports DEVICE_STATE_CANNOT_CONNECT without a reader. Bluetooth looks up the stored address
	 * and asks the comm service to connect; the connected state arrives later through
	 * mBluetoothHandler.
	 */
	public void	openDevice()
	{
		if (isOpened == true) { return; }
		
		if (m_iDeviceType == DEVICE_TYPE_AUDIO)
		{
			if (m_AudioReader == null)
			{
				m_AppHandler.obtainMessage(DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CANNOT_CONNECT,-1).sendToTarget();
				isConnected = false; 
				isOpened = false; 
			}
			else 
			{
				try
				{
					// startAudio runs before the flags are set, so a throwing start leaves both
					// false and posts no message.
					startAudio();
					isConnected = true; 
					isOpened = true; 
					m_AppHandler.obtainMessage(DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CONNECTED,-1).sendToTarget();
				}
				catch (Exception ex)
				{					
					isConnected = false; 
					isOpened = false; 

				}
			}
		}
		else if (m_iDeviceType == DEVICE_TYPE_BLUETOOTH)
		{
    		try
    		{
    			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    			// getRemoteDevice throws IllegalArgumentException for a malformed address; the
    			// catch below absorbs it, and nothing is reported.
    			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(m_strDeviceID);
                if (device == null)
                {
                	return;
                }
                mBluetoothDevice = device;
                if (mBluetoothAdapter == null)
                {
                	return;
                }
                // A disabled adapter makes the call return without effect or message.
                if (mBluetoothAdapter.isEnabled()) 
                {
                    if (mChatService == null) 
                    {
                    	// The service is created once and reused by later openDevice calls.
                    	mChatService = new BluetoothCommService(mBluetoothHandler); 
                    }
		             // While a connection is in progress (STATE_CONNECTING) nothing is done, so
		             // repeated calls do not restart it.
		             switch (mChatService.getState())
		             {
		         
			             case BluetoothCommService.STATE_CONNECTED:
							 isConnected = true; 
							 isOpened = true; 
			            	 
			            	 break;
			             case BluetoothCommService.STATE_NONE:
			             case BluetoothCommService.STATE_LISTEN:
			            	 
			            	 mChatService.connect(mBluetoothDevice,REQUEST_CONNECT_DEVICE_WITH_RETRY);
			            	 break;
		             }
                 }
    		}
    		catch (Exception ex)
    		{
    			
    		}

		}
	} 

/******************************************************************
 * Mag Helper Functions
 *****************************************************************/
	private String getNameFromMaskedTrack1()
	{
		String strResult = "";
		String strMaskedTrack1 = "";
		
		try
		{
			// The name is the text between the first and second '^': '%B1234^NAME/X^ABCDEFG' gives
			// 'NAME/X'.
			strMaskedTrack1 = getTrack1Masked();
			if (strMaskedTrack1.length() > 0)
			{
				int iNameStart = strMaskedTrack1.indexOf("^");
				int iNameEnd = -1;
				if (iNameStart != -1)
				{
					iNameEnd = strMaskedTrack1.indexOf("^", iNameStart + 1); 
				}
				
				if ((iNameStart != -1) && (iNameEnd != -1))
				{
					strResult = strMaskedTrack1.substring(iNameStart + 1, iNameEnd);
				}
			}
		}
		catch (Exception ex)
		{
		}
		return strResult;
	}
	/**
	 * Prefers the PAN from masked track 2 and falls back to track 1 when that is blank.
	 */
	private String getMaskedPAN()
	{
		String strResult = "";
		
		strResult = getPANFromMaskedTrack2();
		if (strResult.trim().length() == 0)
		{
			strResult = getPANFromMaskedTrack1();
		}
		return strResult;
	}
	private String getPANFromMaskedTrack1()
	{
		String strResult = "";
		String strMaskedTrack1 = "";
		
		try
		{
			strMaskedTrack1 = getTrack1Masked();
			if (strMaskedTrack1.length() > 0)
			{
				int iPANStart = strMaskedTrack1.indexOf("%");
				int iPANEnd = strMaskedTrack1.indexOf("^");
				if ((iPANStart != -1) && (iPANEnd != -1))
				{
					// Skips '%' and the single format character after it, so '%B1234^...' gives
					// '1234'.
					strResult = strMaskedTrack1.substring(iPANStart + 2, iPANEnd);
				}
			}
		}
		catch (Exception ex)
		{
		}
		return strResult;
	}
	private String getPANFromMaskedTrack2()
	{
		String strResult = "";
		String strMaskedTrack2 = "";
		
		try
		{
			strMaskedTrack2 = getTrack2Masked();
			if (strMaskedTrack2.length() > 0)
			{
				
				int iPANStart = strMaskedTrack2.indexOf(";");
				int iPANEnd = strMaskedTrack2.indexOf("=");
				if ((iPANStart != -1) && (iPANEnd != -1))
				{
					// ';1234=ABCDEFG' gives '1234'.
					strResult = strMaskedTrack2.substring(iPANStart + 1, iPANEnd);
				}
			}
		}
		catch (Exception ex)
		{
		}
		return strResult;
	}
	/**
	 * Returns the seven characters after the PAN, from track 2 first and from track 1 if that is
	 * blank; getCardExpDate uses the first four and getCardServiceCode the remaining three.
	 */
	private String getAdditionalInfo()
	{
		String strResult = "";
		strResult = getAdditionalInfoFromMaskedTrack2();
		if (strResult.trim().length() == 0)
		{
			strResult = getAdditionalInfoFromMaskedTrack1();
		}
		return strResult;
	}
	private String getAdditionalInfoFromMaskedTrack1()
	{
		String strResult = "";
		String strMaskedTrack1 = "";
		try
		{
			strMaskedTrack1 = getTrack1Masked();
			if (strMaskedTrack1.length() > 0)
			{
				String[] aryTrack1 = strMaskedTrack1.split("\\^");
				if ((aryTrack1 != null) && (aryTrack1.length > 2))
				{
					// Needs more than seven characters in the third '^' field, so a field of
					// exactly seven gives an empty result; only the first seven are kept.
					if (aryTrack1[2].length() > 7)
					{
						strResult = aryTrack1[2].substring(0, 7);
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		return strResult;
	}
	private String getAdditionalInfoFromMaskedTrack2()
	{
		String strResult = "";
		String strMaskedTrack2 = "";

		try
		{
			strMaskedTrack2 = getTrack2Masked();
			if (strMaskedTrack2.length() > 0)
			{
				
				int iExpStart = strMaskedTrack2.indexOf("=");
				if (iExpStart != -1)
				{
					// Takes the seven characters after '='; with fewer available, substring throws
					// and the catch returns an empty string.
					strResult = strMaskedTrack2.substring(iExpStart + 1, iExpStart +  8);
				}
			}
		}
		catch (Exception ex)
		{
		}
		return strResult;
	}
/******************************************************************
 * Android Crossplatform Bluetooth Functions
 *****************************************************************/	
	//SCRA VARIABLES
	private BluetoothAdapter mBluetoothAdapter= null;
	private BluetoothDevice mBluetoothDevice = null;
	/**
	 * Created by the first Bluetooth openDevice and kept afterwards; closeDevice stops it but does
	 * not discard it.
	 */
	private BluetoothCommService mChatService = null;
	/**
	 * Passed to BluetoothCommService.connect, which stores it as mIntentRequest.
	 */
	private static final int REQUEST_CONNECT_DEVICE_WITH_RETRY = 5;
	/**
	 * Padding lengths for synthesized masked tracks 1 and 2, not counting the closing '?'.
	 */
	private static final int MAX_TK1_LENGTH = 77;
	private static final int MAX_TK2_LENGTH = 38;
	
	/**
	 * Receives BluetoothCommService messages on the constructing thread's looper. It turns them
	 * into public state messages, a stored device name, or data handed to QueueMessage.
	 */
	private final Handler mBluetoothHandler = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	switch (msg.what) 
	        {
	             case DEVICE_MESSAGE_STATE_CHANGE:
	            	
            		 // Translates service states: connected sets both flags, while connecting,
            		 // listen and none clear them; each posts the matching DEVICE_STATE_* value.
            		 switch (msg.arg1)
            		 {
	                 
	                     case BluetoothCommService.STATE_CONNECTED:
	                    	 isConnected = true; 
	         				 isOpened = true; 
	         				 m_AppHandler.obtainMessage(DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CONNECTED,-1).sendToTarget();
	                    	 break;
	                     case BluetoothCommService.STATE_CONNECTING:
	                    	 isConnected = false; 
	         				 isOpened = false; 
	         				 m_AppHandler.obtainMessage(DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_CONNECTING,-1).sendToTarget();
	                    	 break;
	                     case BluetoothCommService.STATE_LISTEN:
	                     case BluetoothCommService.STATE_NONE:
	                    	 isConnected = false; 
	         				 isOpened = false; 
	         				 m_AppHandler.obtainMessage(DEVICE_MESSAGE_STATE_CHANGE, DEVICE_STATE_DISCONNECTED,-1).sendToTarget();
	                    	 break;
            		 }
            		 break;
            	 // Stores the name from the bundle; nothing is posted to the app for this message.
            	 case DEVICE_MESSAGE_DEVICE_NAME:
            		 m_strDeviceName = msg.getData().getString(DEVICE_NAME);
            		 
                     break;
	            case DEVICE_MESSAGE_WRITE:
	                break;
	                
	            case DEVICE_MESSAGE_READ:
	            {
	                byte[] readBuf = (byte[]) msg.obj;
	                // Only the first arg1 bytes are valid, and they are decoded with the platform
	                // default charset.
	                String readMessage = new String(readBuf, 0, msg.arg1);
	                
	                QueueMessage(readMessage);
	                break;
	            }
                default:
                	break;
	        }
	    }
	};
	
	/**
	 * Wraps one RFCOMM link: ConnectThread opens a socket to the device, connected() hands it to
	 * ConnectedThread, which reads until failure, and every state change is posted to the handler
	 * as DEVICE_MESSAGE_STATE_CHANGE. Methods that touch the thread fields are synchronized on the
	 * service.
	 */
	private class BluetoothCommService 
	{
	    private static final String TAG = "BulleTService";
	    /**
	     * Gates the debug calls, whose text debugMsg discards anyway.
	     */
	    private static final boolean D = true;
	
	    /**
	     * Service name used only when AcceptThread listens as a server.
	     */
	    private static final String NAME = "BulleTChat";
	    private final BluetoothAdapter mAdapter;
	    
	    private final Handler mHandler;
	    
	    //SERVER INITIALIZATION
	    private AcceptThread mAcceptThread;
	
	    //CLIENT INITIALIZATION
	    private ConnectThread mConnectThread;
		private int mIntentRequest;
	    private ConnectedThread mConnectedThread;
	    /**
	     * One of the STATE_* values; setState and getState access it under the service's lock.
	     */
	    private int mState = 0;
	
	    //SOCKET PUBLIC PARAMETERS
	    public static final int MAX_READ_SIZE = 1024;
	    /**
	     * Values of mState, which mBluetoothHandler maps to DEVICE_STATE_*.
	     */
	    public static final int STATE_NONE = 0;
	    public static final int STATE_LISTEN = 1;
	    public static final int STATE_CONNECTING = 2;
	    public static final int STATE_CONNECTED = 3;
	    private static final int REQUEST_AUTO_CONNECT_DEVICE_WITH_RETRY = 5;
	    public static final boolean mbAcceptThread = false;
	
	    /**
	     * Uses the default adapter for cancelling discovery and for listening, and posts all
	     * messages to the given handler.
	     */
	    public BluetoothCommService(Handler handler) 
	    {
	        mAdapter = BluetoothAdapter.getDefaultAdapter();
	        mHandler = handler;
	    }
	    /**
	     * Each change is posted with the new state in arg1, so mBluetoothHandler sees every
	     * transition in order.
	     */
	    private synchronized void setState(int state) 
	    {
	        if (D) debugMsg("BulleTService:setState() " + mState + " -> " + state);
	        mState = state;
	
	        // Give the new state to the Handler
	        mHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	    }
	    
	    /**
	     * Returns quietly when not connected. A non-empty message gets a trailing carriage return,
	     * so 'ABC' is sent as the bytes of 'ABC\r' in the platform default charset.
	     */
	    private void sendMessage(String message) 
	    {
	    
	        // Check that there's actually something to send
	        if (getState() != BluetoothCommService.STATE_CONNECTED)
	        {
	        	return;
	        }
	        String tMessage = message;
	        if (tMessage.length() > 0) 
	        {
	        	tMessage = tMessage + "\r";
	            byte[] send = tMessage.getBytes();
	            
	            BluetoothCommService.this.write(send);
	
	        } 
	    }
	    
	    public synchronized int getState() 
	    {
	        return mState;
	    }
	
	    /**
	     * Cancels both threads and moves to STATE_LISTEN.
	     */
	    public synchronized void start() 
	    {
	        if (D) debugMsg("BulleTService:start");
	
	        if (mConnectThread != null) 
	        {
	            mConnectThread.cancel();
	            mConnectThread = null;
	        }
	
	        if (mConnectedThread != null) 
	        {
	            mConnectedThread.cancel();
	            mConnectedThread = null;
	        }
	
	        setState(STATE_LISTEN);
	    }
	    
	    /**
	     * Starts a fresh ConnectThread for the device. A pending connect is cancelled only when
	     * the state is STATE_CONNECTING, and any live connection is closed first.
	     */
	    public synchronized void connect(BluetoothDevice device, int intentrequest) 
	    {
	        if (D) debugMsg("BulleTService:connect to: " + device);
	        mIntentRequest = intentrequest;
	        if (mState == STATE_CONNECTING) 
	        {
	        	if (mConnectThread != null) 
	        	{
	                mConnectThread.cancel(); 
	                mConnectThread = null;
	            }
	        }
	
	        if (mConnectedThread != null) 
	        {
	            mConnectedThread.cancel(); 
	            mConnectedThread = null;
	        }
	
	        mConnectThread = new ConnectThread(device); 
	        mConnectThread.start(); 
	        setState(STATE_CONNECTING);
	        
	    }
	
	    /**
	     * Takes over a connected socket: cancels any other threads, starts ConnectedThread on it,
	     * posts the device name, then posts STATE_CONNECTED. The name is queued first, so
	     * mBluetoothHandler stores m_strDeviceName before it reports the connection to the app.
	     */
	    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) 
	    {
	
	        if (D) debugMsg("BulleTService:connected");
	
	        if (mConnectThread != null) 
	        {
	            mConnectThread.cancel();
	            mConnectThread = null;
	        }
	
	        if (mConnectedThread != null) 
	        {
	            mConnectedThread.cancel();
	            mConnectedThread = null;
	        }
	
	        mConnectedThread = new ConnectedThread(socket);
	        mConnectedThread.start();
	
	        //SEND DEVICE DETECTED BACK TO HANDLER
	        Message msg = mHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_DEVICE_NAME);
	        Bundle bundle = new Bundle();
	        bundle.putString(DEVICE_NAME, device.getName());
	        msg.setData(bundle);
	        mHandler.sendMessage(msg);
	
	        setState(STATE_CONNECTED);
	    }
	
	    /**
	     * Cancels both threads and posts STATE_NONE, which mBluetoothHandler turns into
	     * DEVICE_STATE_DISCONNECTED.
	     */
	    public synchronized void stop() 
	    {
	        if (D) debugMsg("BulleTService:stop");
	
	        if (mConnectThread != null) 
	        {
	            mConnectThread.cancel();
	            mConnectThread = null;
	        }
	
	        if (mConnectedThread != null) 
	        {
	            mConnectedThread.cancel();
	            mConnectedThread = null;
	        }
	
	        setState(STATE_NONE);
	    }
	    
	    /**
	     * The blocking socket write happens outside the lock, so a slow write does not stall
	     * connect, stop or state queries.
	     */
	    public void write(byte[] out) 
	    {
	        // Create temporary object
	        ConnectedThread r;
	
	        // Synchronize a copy of the ConnectedThread
	        synchronized (this) 
	        {
	            if (mState != STATE_CONNECTED) return;
	            r = mConnectedThread;
	        }
	
	        // Perform the write unsynchronized
	        r.write(out);
	    }
	
	    /**
	     * Both failure paths fall back to STATE_LISTEN, which the app sees as disconnected.
	     */
	    private void connectionFailed() 
	    {
	        setState(STATE_LISTEN);
	    }
	
	    private void connectionLost() 
	    {
	        setState(STATE_LISTEN);
	    }
	
	    /**
	     * Server-side accept loop: waits for incoming RFCOMM connections on MY_UUID until
	     * connected. It hands an accepted socket to connected() while listening or connecting, and
	     * closes it in any other state.
	     */
	    private class AcceptThread extends Thread 
	    {
	        private final BluetoothServerSocket mmServerSocket;
	
	        public AcceptThread() {
	            BluetoothServerSocket tmp = null;
	            try 
	            {
	                // A failure leaves mmServerSocket null.
	                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
	            } catch (IOException e) {
	            	debugMsg("BulleTService:listen() failed:" + e.getMessage());
	            }
	            mmServerSocket = tmp;
	        }
	
	        public void run() {
	            if (D) debugMsg("BulleTService: BEGIN mAcceptThread");
	            setName("AcceptThread");
	            BluetoothSocket socket = null;
	
	            // Listen to the server socket if we're not connected
	            while (mState != STATE_CONNECTED) {
	                try {
	                    // This is a blocking call and will only return on a
	                    // successful connection or an exception
	                    socket = mmServerSocket.accept();
	                } catch (IOException e) 
	                {
	                   debugMsg("BulleTService:accept() failed" + e.getMessage() );
	                    break;
	                }
	
	                // If a connection was accepted
	                if (socket != null) 
	                {
	                    // The state check and the hand-off run under the service lock, so they
	                    // cannot interleave with connect or stop.
	                    synchronized (BluetoothCommService.this) {
	                        switch (mState) 
	                        {
	                            case STATE_LISTEN:
	                            case STATE_CONNECTING:
	                                // Situation normal. Start the connected thread.
	                                connected(socket, socket.getRemoteDevice());
	                                break;
	                            case STATE_NONE:
	                            case STATE_CONNECTED:
	                                // Either not ready or already connected. Terminate new socket.
	                                try {
	                                    socket.close();
	                                } catch (IOException e) 
	                                {
	                                	debugMsg("BulleTService:Could not close unwanted socket:"  +  e.getMessage());
	                                }
	                            break;
	                        }
	                    }
	                }
	            }
	            if (D) debugMsg("END mAcceptThread");
	
	        }
	
	        public void cancel() 
	        {
	            if (D) debugMsg("BulleTService:cancel " );
	            try {
	                mmServerSocket.close();
	            } catch (IOException e) 
	            {
	            	debugMsg("BulleTService:close() of server failed:" +  e.getMessage());
	            }
	        }
	    }
	
	    /**
	     * Client side: opens an RFCOMM socket to MY_UUID on the device and, on success, passes it
	     * to connected().
	     */
	    private class ConnectThread extends Thread 
	    {
	        private final BluetoothSocket mmSocket;
	        private final BluetoothDevice mmDevice;
	
	        public ConnectThread(BluetoothDevice device) 
	        {
	            mmDevice = device;
	            BluetoothSocket tmp = null;
	
	            try {
	                // A failure leaves mmSocket null.
	                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
	            } catch (IOException e) {
	                debugMsg("BulleTService:create() failed:" +  e.getMessage());
	            }
	            mmSocket = tmp;
	        }
	
	        public void run() {
	            if (D) debugMsg("BEGIN mConnectThread");
	            setName("ConnectThread");
	
	            // Always cancel discovery before connecting
	            mAdapter.cancelDiscovery();
	
	            // Make a connection to the BluetoothSocket
	            try {
	                // This is a blocking call and will only return on a
	                // successful connection or an exception
	                mmSocket.connect();
	            } catch (IOException e) {
	                
	                // On failure the state goes to STATE_LISTEN, the socket is closed, and start()
	                // clears any threads and sets STATE_LISTEN again.
	                connectionFailed();
	                // Close the socket
	                try {
	                    mmSocket.close();
	                } catch (IOException e2) 
	                {
	                	debugMsg("BulleTService:unable to close() socket during connection failure:" + e2.getMessage());
	                }
	                
	                // Start the service over to restart listening mode
	                BluetoothCommService.this.start();
	                return;
	               
	            }
	
	            // Reset the ConnectThread because we're done
	            synchronized (BluetoothCommService.this) {
	                // Cleared before connected() because connected() cancels a non-null
	                // mConnectThread, and that cancel would close mmSocket, the very socket just
	                // connected.
	                mConnectThread = null;
	            }
	
	            // Start the connected thread
	            connected(mmSocket, mmDevice);
	            
	        }
	
	        public void cancel() {
	            try {
	                mmSocket.close();
	            } catch (IOException e) 
	            {
	            	debugMsg("BulleTService:close() of connect socket failed:" + e.getMessage());
	            }
	        }
	    }
	
	    /**
	     * Owns the live socket: a loop reads chunks and posts them to the handler, while write
	     * sends bytes from the caller's thread.
	     */
	    private class ConnectedThread extends Thread 
	    {
	        private final BluetoothSocket mmSocket;
	        private final InputStream mmInStream;
	        private final OutputStream mmOutStream;
	
	        public ConnectedThread(BluetoothSocket socket) 
	        {
	        	debugMsg("BulleTService:create ConnectedThread");
	            mmSocket = socket;
	            InputStream tmpIn = null;
	            OutputStream tmpOut = null;
	
	            // Get the BluetoothSocket input and output streams
	            try {
	                tmpIn = socket.getInputStream();
	                tmpOut = socket.getOutputStream();
	            } catch (IOException e) 
	            {
	            	debugMsg("BulleTService:temp sockets not created:" + e.getMessage());
	            }
	
	            mmInStream = tmpIn;
	            mmOutStream = tmpOut;
	        }
	
	        public void run() {
	        	debugMsg("BEGIN mConnectedThread");
	            byte[] buffer = new byte[MAX_READ_SIZE];
	            int bytes;
	
	            // Keep listening to the InputStream while connected
	            while (true) 
	            {
	                try 
	                {
	                	// Allocates a new buffer for every read, because the previous one is still
	                	// referenced by a message the handler may not have processed yet; reusing
	                	// it would overwrite that data.
	                	buffer = new byte[MAX_READ_SIZE];
	                    // Read from the InputStream.  This is a blocking operation.
	                    bytes = mmInStream.read(buffer);
	                    
	                    
	                    // Send the obtained bytes to the handler
	                    mHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_READ, bytes, -1, buffer)
	                            .sendToTarget();
	                } catch (IOException e) 
	                {
	                    // Any read error, including the socket being closed by cancel, reports
	                    // STATE_LISTEN and ends the loop.
	                    debugMsg("BulleTService:disconnected:"  + e.getMessage());
	                    connectionLost();
	                    break;
	                }
	            }
	        }
	
	        public void write(byte[] buffer) 
	        {
	            try 
	            {
	                mmOutStream.write(buffer);
	                
	                // Echoes the written bytes to the handler, which ignores DEVICE_MESSAGE_WRITE.
	                mHandler.obtainMessage(SyviViaSCRA.DEVICE_MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
	            } 
	            catch (IOException e) 
	            {
	            	debugMsg("BulleTService:Exception during write:" + e.getMessage());
	            }
	        }
	
	        /**
	         * Closing the socket makes the blocking read throw, which ends run().
	         */
	        public void cancel() 
	        {
	            try 
	            {
	                mmSocket.close();
	            } 
	            catch (IOException e) 
	            {
	            	debugMsg("BulleTService:close() of connect socket failed:" + e.getMessage());
	            }
	        }
	    }
	
	}
	/**
	 * Picks the digit at iubFixPos so that the first iubPANLength ASCII digits pass the mod-10
	 * (Luhn) check, counting the current character there in the sum, and returns the bytes as a
	 * string. The caller places '0' at that position beforehand. For '4123450000006789', length 16
	 * and position 9, the Luhn sum is 55, so 5 is missing. Position 9 is six places from the last
	 * digit, an even distance, so it is not doubled and '5' is written, giving '4123450005006789'.
	 */
	private String DFM_vFixCheckDigit(byte[] ryubInPAN, int iubPANLength, byte iubFixPos)
	{
		byte cubLen;
		byte cubAccum;
		byte cubTemp;
		
		// Held in a byte, so only lengths up to 127 index correctly.
		cubLen = (byte)iubPANLength;
		
		cubAccum = (byte)(ryubInPAN[cubLen - 1] - 0x30);  /* last digit */
		cubLen -= 2;	/* the first digit to be doubled */
		
		// Walks left two digits per pass: it doubles one digit, taking 10 off and adding 1 when
		// the double exceeds 9, then adds the next digit undoubled, and stops at index 0. With 16
		// digits, the last doubled digit is index 0.
		while (true)
		{
			cubTemp = (byte)((byte)(ryubInPAN[cubLen] - 0x30) * 2);
			if (cubTemp > 9)
			{
				cubAccum += (byte) 1;	
				cubTemp -= 10;
			}
			cubAccum += cubTemp;
			if (cubLen == 0)
			{
				break;
			}
			cubLen--;
			cubAccum += ryubInPAN[cubLen] - 0x30;
			if (cubLen == 0)
			{
				break;
			}
			cubLen--;
		}
		
		cubLen = (byte)iubPANLength;
		cubAccum %= 10;  	/* cubAccum = final checksum */	
		if (cubAccum != 0)  	/* checksum != 0
							=> inverted checksum needs to be added to complete 10s complement	*/
		{
			cubAccum = (byte)(10 - cubAccum);
			if (((cubLen-1)-iubFixPos) % 2 > 0)	/* even digit from right to left, so needs doubling */
			{
				if (cubAccum % 2 > 0)  	/* odd checksum */
				{
					// Finds the digit whose doubled digit-sum equals the missing value: odd 3
					// gives (3 + 9) / 2 = 6, since 6 × 2 = 12 and 1 + 2 = 3, while even 4 gives 2.
					cubAccum  = (byte)((cubAccum + 9) / 2);
				}
				else					/* even checksum */
				{
					cubAccum  = (byte)(cubAccum / 2);
				}
			}
		}
		
		//convert back to ASCII
		debugMsg("DFM_vFixCheckDigit:" + cubAccum);
		// A zero result keeps the '0' placeholder already at that position.
		if (cubAccum != 0)
		{
			cubAccum = (byte)(cubAccum + 0x30);
			ryubInPAN[iubFixPos] = (byte)cubAccum;
		}
		
		// Decodes with the platform default charset; the input array has also been changed in
		// place.
		return new String(ryubInPAN);
		


		
	}



}
