/*
 * Sends one message as a single UDP datagram to an address packed into a 17-character string,
 * recording the outcome in resultCode: 200 when sent, 201 when the message is null, and 0 when the
 * address was unusable or sending failed. The constructor decodes the address once and send uses
 * it on each call.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public final class UdpSender {
    private String ip;
    private int port;
    private String message;
    public int resultCode;

    public UdpSender(String urlStr, String message) {
        this.resultCode = 0;
        this.ip = formatIp(urlStr);
        this.port = -1;

        // 17자리 문자열: 앞 12자리는 IP, 뒤 5자리는 포트입니다.
        if (urlStr != null && urlStr.length() == 17) {
            // One leading zero is dropped, e.g. "08080" becomes "8080"; a non-digit part makes
            // parseInt throw from the constructor.
            String portString = urlStr.substring(12, 17);
            if (portString.charAt(0) == '0') {
                portString = portString.substring(1, 5);
            }
            this.port = Integer.parseInt(portString);
        }

        this.message = message;

        AbxLog.d("ACME:: Attempting to connect to " + ip + ":" + port, true);
    }


    private static String formatIp(String urlStr) {
        if (urlStr != null && urlStr.length() == 17) {
            String formulaHead = urlStr.substring(0, 12);
            String formattedIp = "";
            for (int i = 0; i < formulaHead.length(); i += 3) {
                formattedIp += formulaHead.substring(i, i + 3) + ".";
            }
            return formattedIp.substring(0, 15);
        }
        return null;
    }

    public final void send() {
        // With an unusable address send returns silently and resultCode stays 0.
        if (ip == null || port == -1) return;

        if (message == null) {
            AbxLog.d("ACME:: Message is invalid. Skip this turn.", true);
            resultCode = 201;
            return;
        }

        try (DatagramSocket clientSocket = new DatagramSocket()) {
            InetAddress IPAddress = InetAddress.getByName(ip);

            byte[] sendData = message.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
            clientSocket.send(sendPacket);

            resultCode = 200;

            AbxLog.d("ACME:: Client sent " + message + " to the server.", true);

        } catch (IOException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
