/*
 * Stand-in for the fridge button (type 25), written from the app's side of the protocol (the fridge
 * command classes) for tests and local runs; not vendor code. An Appliance subclass, so it listens
 * on 127.0.0.1 only.
 *
 * It keeps the LEDs of its four buttons as one byte, bit 0 for button 1 ... bit 3 for button 4.
 * CmdLed sets them (UDP cmd 2, one byte; MQTT "leds", the number as text) and CmdBits sets one
 * (UDP cmd 3, u16 LE button << 8 | value). Every change, and a time sync (cmd 0x80, which the app
 * sends once connected), is answered with the LED byte as cmd 2 / state "leds".
 */
package com.gardaria.stubs;

import java.net.InetSocketAddress;

public class FridgeButtonAppliance extends Appliance {
    public volatile int leds;

    public FridgeButtonAppliance(byte[] mac, byte[] token, byte[] discover, byte[] iamhere) {
        super(25, mac, token, discover, iamhere);
    }

    public boolean isOn(int button) {
        return (leds >> (button - 1) & 1) == 1;
    }

    @Override
    protected void onCommand(InetSocketAddress peer, int cmd, byte[] data) {
        super.onCommand(peer, cmd, data);
        if (cmd == 2) {
            leds = data[0] & 0x0F;
        } else if (cmd == 3) {
            int bit = 1 << ((data[1] & 0xFF) - 1);
            leds = data[0] == 1 ? leds | bit : leds & ~bit;
        } else if (cmd != 0x80) {
            return;
        }
        push(2, new byte[]{(byte) leds});
    }

    @Override
    protected void onControl(String sub, byte[] payload) {
        mqttState.put(sub, payload);
        if (sub.equals("leds")) {
            leds = Integer.parseInt(new String(payload).trim()) & 0x0F;
            publishState("leds", String.valueOf(leds).getBytes());
        }
    }
}
