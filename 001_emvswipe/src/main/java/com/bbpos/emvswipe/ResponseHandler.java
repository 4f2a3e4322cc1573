/*
 * Interprets command packets from the card reader, choosing a branch by the command byte and
 * turning its data into controller callbacks. Most branches acknowledge with sendSuccessResponse
 * before the callback. Bad status codes, out-of-order multi-packet data and exceptions thrown
 * while reading the data get sendWrongLengthResponse instead. Long payloads arrive as numbered
 * packets: readMultiPacket gathers them in the shared buffer and returns their hex only at the
 * last packet, and the application-list branch gathers names the same way. Both advance
 * packetCount, so one sequence must finish before the other starts.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;

final class ResponseHandler {
	private EmvSwipeController controller;
	/**
	 * Packets taken so far in the current numbered sequence, shared by readMultiPacket and the
	 * application-list branch.
	 */
	private int packetCount;
	/**
	 * Payload bytes gathered by readMultiPacket; emptied when packet 1 arrives.
	 */
	private ByteArrayOutputStream baos;
	/**
	 * Names collected for the current application list; a new list is made when packet 1 arrives.
	 */
	private ArrayList<String> applicationNames;
	
	protected ResponseHandler(EmvSwipeController controller) {
		this.controller = controller;
		baos = new ByteArrayOutputStream();
		packetCount = 0;
	}

	protected final void handleCommand(Command command) {
		byte b = command.getCommand();
		String commandString = null;

		// A non-zero subcommand is only logged; the packet is handled like any other.
		if (command.getSubCommand() != 0) {
			DebugLog.log("Got retry command");
		}

		try {
			// Card check result: the first data byte is the status, 0 to 7; any other value sends
			// no reply and no callback.
			if (b == 123) {
				int status = command.getData()[0];// 1 byte

				if (status == 0) {// no card
					controller.sendSuccessResponse(b);
					controller.onReturnCheckCardResult(EmvSwipeController.CheckCardResult.NONE);
				} else if (status == 1) {// ICC
					controller.sendSuccessResponse(b);
					controller.onReturnCheckCardResult(EmvSwipeController.CheckCardResult.ICC);
				} else if (status == 2) {// Not ICC
					controller.sendSuccessResponse(b);
					controller.onReturnCheckCardResult(EmvSwipeController.CheckCardResult.NOT_ICC);
				} else if (status == 3) {// Bad Swipe
					controller.sendSuccessResponse(b);
					controller.onReturnCheckCardResult(EmvSwipeController.CheckCardResult.BAD_SWIPE);
				} else if (status == 4) {// MCR
					// The swipe record follows the status byte, so it is copied without it before
					// parsing; a record too short for its flags makes the parser throw, and the
					// catch answers with a wrong-length reply.
					byte data[] = command.getData();
					byte cardData[] = new byte[data.length - 1];
					System.arraycopy(data, 1, cardData, 0, cardData.length);
					CardDataParser cardDataParser = new CardDataParser(cardData);

					controller.sendSuccessResponse(b);
					controller.onReturnCheckCardResult(EmvSwipeController.CheckCardResult.MCR, cardDataParser.fields);
				} else if (status == 5) {// head fail
					controller.sendSuccessResponse(b);
					controller.onReturnCheckCardResult(EmvSwipeController.CheckCardResult.MAG_HEAD_FAIL);
				} else if (status == 6) {// no response
					controller.sendSuccessResponse(b);
					controller.onReturnCheckCardResult(EmvSwipeController.CheckCardResult.NO_RESPONSE);
				} else if (status == 7) {// Track 2 only
					// Track-2-only records are parsed the same way as status 4.
					byte data[] = command.getData();
					byte cardData[] = new byte[data.length - 1];
					System.arraycopy(data, 1, cardData, 0, cardData.length);
					CardDataParser cardDataParser = new CardDataParser(cardData);

					controller.sendSuccessResponse(b);
					controller.onReturnCheckCardResult(EmvSwipeController.CheckCardResult.TRACK2_ONLY, cardDataParser.fields);
				}
			} else if (b == -121) {
				// Start-EMV reply (0x87 as a signed byte): a single byte is a status where only 0
				// means success, ten bytes mean success with the bytes passed on as hex, and any
				// other length is refused.
				byte[] data = command.getData();

				if (data.length == 1) { // single status byte
					if (data[0] == 0) {// Success
						controller.sendSuccessResponse(b);
						controller.onReturnStartEmvResult(EmvSwipeController.StartEmvResult.SUCCESS);
					} else {// fail
						controller.sendSuccessResponse(b);
						controller.onReturnStartEmvResult(EmvSwipeController.StartEmvResult.FAIL);
					}
				} else if (data.length == 10) {
					controller.sendSuccessResponse(b);
					controller.onReturnStartEmvResult(EmvSwipeController.StartEmvResult.SUCCESS, ByteUtil.toHexString(data));
				} else {
					controller.sendWrongLengthResponse(b);
				}
			} else if (b == 5) {
				controller.sendSuccessResponse(b);
				controller.onRequestSetAmount();
			} else if (b == 7) {
				byte[] data = command.getData();
				// Byte 0 is the application count and byte 1 the 1-based index of this packet; the
				// name follows from byte 2.
				int numberOfApplication = 0xff&data[0];
				int indexApplication = 0xff&data[1];

				// Packet 1 starts a fresh list and count.
				if (indexApplication == 1) {
					applicationNames = new ArrayList<String>();
					packetCount = 0;
				}

				// An out-of-order packet is dropped without any reply.
				if (packetCount + 1 != indexApplication)
					return;

				// A local buffer, separate from the one readMultiPacket uses; the name ends at the
				// first zero byte or at the packet end.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				for (int i = 2; i < data.length; i++) {
					if (data[i] == 0x00)
						break;

					baos.write(data[i]);
				}

				// Every packet, the first included, carries one name; new String uses the platform
				// default charset.
				applicationNames.add(new String(baos.toByteArray()));

				packetCount += 1;

				controller.sendSuccessResponse(b);

				// The list goes to the controller only when the last index arrives, after that
				// packet has been acknowledged.
				if (indexApplication == numberOfApplication) {
					controller.onRequestSelectApplication(applicationNames);
				}
			} else if (b == 11) {
				controller.sendSuccessResponse(b);
				controller.onRequestPinEntry();
			} else if (b == 9) {
				byte[] data = command.getData();
				// Bytes 4 to 7 give the firmware and hardware versions as major.minor, printed as
				// signed decimals; bytes 8 and 9 flag track support.
				String firmwareVersion = String.valueOf(data[4]) + "." + String.valueOf(data[5]);
				String hardwareVersion = String.valueOf(data[6]) + "." + String.valueOf(data[7]);
				boolean isSupportedTrack1 = data[8] == 1;
				boolean isSupportedTrack2 = data[9] == 1;

				// Bytes 10 and 11 are read big-endian through their hex form and scaled: 0x01F4 is
				// 500, which becomes 5.0, 735.0 and 147.0, then is rounded and divided by 1000 to
				// give 0.147.
				byte[] emvTrack1OutputCap = new byte[2];
				System.arraycopy(data, 10, emvTrack1OutputCap, 0, emvTrack1OutputCap.length);
				double scaled = (double) Integer.parseInt(ByteUtil.toHexString(emvTrack1OutputCap), 16) / 100 * 147d / 5d;
				double rounded = Math.round(scaled) / 1000d;

				String emvTrack1OutputCapacity = String.valueOf(rounded);

				controller.sendSuccessResponse(b);
				controller.onReturnDeviceInfo(firmwareVersion, hardwareVersion, isSupportedTrack1, isSupportedTrack2, emvTrack1OutputCapacity);
			} else if (b == 13) {
				controller.sendSuccessResponse(b);
				controller.onRequestOnlineProcess();
			} else if (b == 15) {
				// These five commands carry multi-packet data; readMultiPacket acknowledges each
				// packet and returns null until the last one, so each callback fires once per
				// completed sequence.
				commandString = readMultiPacket(command);

				if (commandString != null) {
					controller.onRequestDataToServer(commandString);
				}
			} else if (b == 21) {
				commandString = readMultiPacket(command);

				if (commandString != null) {
					controller.onReturnBatchData(commandString);
				}
			} else if (b == 23) {
				commandString = readMultiPacket(command);

				if (commandString != null) {
					controller.onReturnTransactionLog(commandString);
				}
			} else if (b == 25) {
				commandString = readMultiPacket(command);

				if (commandString != null) {
					controller.onReturnReversalData(commandString);
				}
			} else if (b == 17) {
				// Transaction result: statuses 0 to 7 map to a result and are acknowledged; any
				// other status is refused without a callback.
				int status = 0xff&command.getData()[0];

				EmvSwipeController.TransactionResult transactionResult = null;
				if (status==0) {// approved
					transactionResult = TransactionResult.APPROVED;
				} else if (status==1) {// terminated
					transactionResult = TransactionResult.TERMINATED;
				} else if (status==2) {// declined
					transactionResult = TransactionResult.DECLINED;
				} else if (status==3) {// canceled
					transactionResult = TransactionResult.CANCEL;
				} else if (status==4) {// capk fail
					transactionResult = TransactionResult.CAPK_FAIL;
				} else if (status==5) {// not icc
					transactionResult = TransactionResult.NOT_ICC;
				} else if (status==6) {// select app fail
					transactionResult = TransactionResult.SELECT_APP_FAIL;
				} else if (status==7) {// device error
					transactionResult = TransactionResult.DEVICE_ERROR;
				} else {
					controller.sendWrongLengthResponse(b);
					return;
				}

				controller.sendSuccessResponse(b);
				controller.onReturnTransactionResult(transactionResult);
			} else if (b == 27) {
				commandString = readMultiPacket(command);

				if (commandString != null) {
					controller.onRequestAdviceProcess(commandString);
				}
			} else if (b == 29) {
				// The whole payload is passed on as hex, with no packet header.
				byte[] data = command.getData();
				commandString = ByteUtil.toHexString(data);

				controller.sendSuccessResponse(b);
				controller.onRequestReferProcess(commandString);
			} else if (b == -127) {
				// The command byte -127 is 0x81 as a signed byte.
				controller.sendSuccessResponse(b);
				controller.onRequestTerminalTime();
			} else if (b == 33) {
				// Display request: codes 0x01 to 0x1B and 0x1F map to a text; any other code is
				// still acknowledged but shows nothing.
				int code = 0xff&command.getData()[0];

				DisplayText displayText = null;
				if (code == 0x01) {
					displayText = DisplayText.AMOUNT;
				} else if (code == 0x02) {
					displayText = DisplayText.AMOUNT_OK_OR_NOT;
				} else if (code == 0x03) {
					displayText = DisplayText.APPROVED;
				} else if (code == 0x04) {
					displayText = DisplayText.CALL_YOUR_BANK;
				} else if (code == 0x05) {
					displayText = DisplayText.CANCEL_OR_ENTER;
				} else if (code == 0x06) {
					displayText = DisplayText.CARD_ERROR;
				} else if (code == 0x07) {
					displayText = DisplayText.DECLINED;
				} else if (code == 0x08) {
					displayText = DisplayText.ENTER_AMOUNT;
				} else if (code == 0x09) {
					displayText = DisplayText.ENTER_PIN;
				} else if (code == 0x0A) {
					displayText = DisplayText.INCORRECT_PIN;
				} else if (code == 0x0B) {
					displayText = DisplayText.INSERT_CARD;
				} else if (code == 0x0C) {
					displayText = DisplayText.NOT_ACCEPTED;
				} else if (code == 0x0D) {
					displayText = DisplayText.PIN_OK;
				} else if (code == 0x0E) {
					displayText = DisplayText.PLEASE_WAIT;
				} else if (code == 0x0F) {
					displayText = DisplayText.PROCESSING_ERROR;
				} else if (code == 0x10) {
					displayText = DisplayText.REMOVE_CARD;
				} else if (code == 0x11) {
					displayText = DisplayText.USE_CHIP_READER;
				} else if (code == 0x12) {
					displayText = DisplayText.USE_MAG_STRIPE;
				} else if (code == 0x13) {
					displayText = DisplayText.TRY_AGAIN;
				} else if (code == 0x14) {
					displayText = DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				} else if (code == 0x15) {
					displayText = DisplayText.TRANSACTION_TERMINATED;
				} else if (code == 0x16) {
					displayText = DisplayText.TRY_ANOTHER_INTERFACE;
				} else if (code == 0x17) {
					displayText = DisplayText.ONLINE_REQUIRED;
				} else if (code == 0x18) {
					displayText = DisplayText.PROCESSING;
				} else if (code == 0x19) {
					displayText = DisplayText.WELCOME;
				} else if (code == 0x1A) {
					displayText = DisplayText.PRESENT_ONLY_ONE_CARD;
				} else if (code == 0x1B) {
					displayText = DisplayText.CAPK_LOADING_FAILED;
				} else if (code == 0x1F) {
					displayText = DisplayText.LAST_PIN_TRY;
				} else {
					controller.sendSuccessResponse(b);
					return;
				}

				controller.sendSuccessResponse(b);
				controller.onRequestDisplayText(displayText);
			} else if (b == 35) {
				controller.sendSuccessResponse(b);
				controller.onRequestClearDisplay();
			} else if (b == 37) {
				controller.sendSuccessResponse(b);
				controller.onRequestFinalConfirm();
			} else if (b == 78) {
				// Power-down gets only the callback and no acknowledgement; a command byte that
				// matches no branch gets neither.
				controller.onPowerDown();
			}
		} catch (Exception e) {
			// Any exception, such as an index past the end of a short packet, is printed and
			// answered with a wrong-length reply.
			e.printStackTrace();
			controller.sendWrongLengthResponse(b);
		}
	}

	/**
	 * Adds one numbered packet to the shared buffer: byte 0 is the packet total, byte 1 this
	 * packet's 1-based index, and the rest is payload. With a total of 3, packets 1 and 2 return
	 * null and packet 3 returns the hex of all three payloads joined.
	 */
	private String readMultiPacket(Command command) {
		byte[] data = command.getData();

		int totalPacket = 0xff&data[0];
		int indexPacket = 0xff&data[1];

		if (indexPacket == 1) {
			baos.reset();
			packetCount = 0;
		}

		// A packet out of sequence is refused and leaves the buffer as it was, so the sequence can
		// restart only from packet 1.
		if (packetCount + 1 != indexPacket) {
			controller.sendWrongLengthResponse(command.getCommand());
			return null;
		}

		baos.write(data, 2, data.length - 2);

		packetCount += 1;

		// Every accepted packet is acknowledged, the last one included.
		controller.sendSuccessResponse(command.getCommand());

		if (indexPacket == totalPacket) {
			return ByteUtil.toHexString(baos.toByteArray());
		}

		return null;
	}

	/**
	 * Splits a swipe record into named strings held in fields; a record shorter than its flags
	 * require makes System.arraycopy throw.
	 */
	private final class CardDataParser {
		private Hashtable<String, String> fields = new Hashtable<String, String>();

		private CardDataParser(byte data[]) {
			fields.put("formatID", ByteUtil.toHexString(data[0]));

			// Byte 1 is not read. Each set flag, from 0x80 down to 0x01, adds a fixed-size field
			// in that order from byte 3: with flags 0xC2 the PAN block takes bytes 3 to 8, the
			// expiry bytes 9 and 10, and track 2 bytes 11 to 34.
			byte flags = data[2];// bit mask of the fields that follow
			int index = 3;

			if ((flags & 0x80) != 0) {// Masked PAN
				// One byte before the two PAN parts is skipped, and six X characters stand in for
				// the digits between them.
				index++;

				byte[] panFirst = new byte[3];
				System.arraycopy(data, index, panFirst, 0, panFirst.length);
				index += panFirst.length;

				byte[] panLast = new byte[2];
				System.arraycopy(data, index, panLast, 0, panLast.length);
				index += panLast.length;

				fields.put("maskedPAN", ByteUtil.toHexString(panFirst) + "XXXXXX" + ByteUtil.toHexString(panLast));

			}
			if ((flags & 0x40) != 0) {// Expiry Date
				byte[] fieldBytes = new byte[2];
				System.arraycopy(data, index, fieldBytes, 0, fieldBytes.length);
				index += fieldBytes.length;

				fields.put("expiryDate", ByteUtil.toHexString(fieldBytes));
			}

			if ((flags & 0x20) != 0) {// Cardholder Name
				byte[] fieldBytes = new byte[26];
				System.arraycopy(data, index, fieldBytes, 0, fieldBytes.length);
				index += fieldBytes.length;

				// All 26 bytes are decoded with the platform default charset.
				fields.put("cardHolderName", new String(fieldBytes));// 26 bytes
			}

			if ((flags & 0x10) != 0) {// KSN
				byte[] fieldBytes = new byte[10];
				System.arraycopy(data, index, fieldBytes, 0, fieldBytes.length);
				index += fieldBytes.length;

				fields.put("ksn", ByteUtil.toHexString(fieldBytes));
			}

			if ((flags & 0x08) != 0) {// Service Code
				byte[] fieldBytes = new byte[2];
				System.arraycopy(data, index, fieldBytes, 0, fieldBytes.length);
				index += fieldBytes.length;

				// The first of the four hex digits is dropped, leaving three.
				fields.put("serviceCode", ByteUtil.toHexString(fieldBytes).substring(1));
			}

			if ((flags & 0x04) != 0) {// Encrypted Track 1 Data
				byte[] fieldBytes = new byte[64];
				System.arraycopy(data, index, fieldBytes, 0, fieldBytes.length);
				index += fieldBytes.length;

				fields.put("encTrack1", ByteUtil.toHexString(fieldBytes));

			}

			if ((flags & 0x02) != 0) {// Encrypted Track 2 Data
				byte[] fieldBytes = new byte[24];
				System.arraycopy(data, index, fieldBytes, 0, fieldBytes.length);
				index += fieldBytes.length;

				fields.put("encTrack2", ByteUtil.toHexString(fieldBytes));
			}

			if ((flags & 0x01) != 0) {// Encrypted Track 3 Data
				byte[] fieldBytes = new byte[56];
				// As the last field, it does not advance index.
				System.arraycopy(data, index, fieldBytes, 0, fieldBytes.length);

				fields.put("encTrack3", ByteUtil.toHexString(fieldBytes));
			}

		}
	}
}
