package com.gardaria.gourmia.api.commands;

import com.gardaria.syncleolib.commands.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How the cookers', sous-vide sticks', air purifier's and aroma diffuser's commands read and write their values. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    @Test
    public void aNumberOverMqttMayComePaddedOrEmptyAsTheTimesDo() {
        com.gardaria.gourmia.api.commands.gmc650.CmdMode gmc650Mode = new com.gardaria.gourmia.api.commands.gmc650.CmdMode(6);
        com.gardaria.gourmia.api.commands.gmc650.CmdTemperature gmc650Temp = new com.gardaria.gourmia.api.commands.gmc650.CmdTemperature(150);
        com.gardaria.gourmia.api.commands.gta2800.CmdMode gta2800Mode = new com.gardaria.gourmia.api.commands.gta2800.CmdMode(4);
        com.gardaria.gourmia.api.commands.gsv165.CmdTemperature gsv165Temp = new com.gardaria.gourmia.api.commands.gsv165.CmdTemperature(60);
        com.gardaria.gourmia.api.commands.gsv170.CmdTemperature gsv170Temp = new com.gardaria.gourmia.api.commands.gsv170.CmdTemperature(60);
        com.gardaria.gourmia.api.commands.gsv150.CmdTemperature gsv150Temp = new com.gardaria.gourmia.api.commands.gsv150.CmdTemperature();
        com.gardaria.gourmia.api.commands.gsv150.CmdTemperatureCurrent gsv150Now = new com.gardaria.gourmia.api.commands.gsv150.CmdTemperatureCurrent();

        gmc650Mode.parseMqttBytes("5\n".getBytes());
        gmc650Temp.parseMqttBytes(" 180 ".getBytes());
        gta2800Mode.parseMqttBytes("3\n".getBytes());
        gsv165Temp.parseMqttBytes("56\n".getBytes());
        gsv170Temp.parseMqttBytes("57\n".getBytes());
        gsv150Temp.parseMqttBytes("".getBytes());
        gsv150Now.parseMqttBytes("".getBytes());
        assertEquals(5, gmc650Mode.mode);
        assertEquals(180, gmc650Temp.temperature);
        assertEquals(3, gta2800Mode.mode);
        assertEquals(56, gsv165Temp.temperature);
        assertEquals(57, gsv170Temp.temperature);
        assertEquals(0, gsv150Temp.temperature, 0);
        assertEquals(0, gsv150Now.temperature, 0);

        for (Command c : new Command[]{gmc650Mode, gmc650Temp, gta2800Mode, gsv165Temp, gsv170Temp}) {
            c.parseMqttBytes(new byte[0]);
        }
        assertEquals(0, gmc650Mode.mode);
        assertEquals(0, gmc650Temp.temperature);
        assertEquals(0, gta2800Mode.mode);
        assertEquals(0, gsv165Temp.temperature);
        assertEquals(0, gsv170Temp.temperature);
    }

    @Test
    public void aSchedulesIndexTravelsInBothBytesAndAStartingTypeKeepsItsState() {
        byte[] index700 = {(byte) 0xBC, 0x02};
        assertArrayEquals(index700, new com.gardaria.gourmia.api.commands.air_purifier.CmdScheduleRemove(700).getBytes());
        assertArrayEquals(index700, new com.gardaria.gourmia.api.commands.aroma.CmdScheduleRemove(700).getBytes());

        com.gardaria.gourmia.api.commands.air_purifier.CmdScheduleSet purifier =
                new com.gardaria.gourmia.api.commands.air_purifier.CmdScheduleSet(700, 0x81, 7, 30, 0x1F, 2, true);
        assertArrayEquals(index700, Arrays.copyOf(purifier.getBytes(), 2));
        com.gardaria.gourmia.api.commands.air_purifier.CmdScheduleSet purifierBack = new com.gardaria.gourmia.api.commands.air_purifier.CmdScheduleSet();
        purifierBack.parseMqttBytes(purifier.getMqttBytes());
        assertEquals(2, purifierBack.mode);
        assertTrue(purifierBack.on);

        com.gardaria.gourmia.api.commands.aroma.CmdScheduleSet aroma =
                new com.gardaria.gourmia.api.commands.aroma.CmdScheduleSet(700, 0x81, 7, 30, 0x1F, true, 1, 300, 80, 1);
        assertArrayEquals(index700, Arrays.copyOf(aroma.getBytes(), 2));
        com.gardaria.gourmia.api.commands.aroma.CmdScheduleSet aromaBack = new com.gardaria.gourmia.api.commands.aroma.CmdScheduleSet();
        aromaBack.parseMqttBytes(aroma.getMqttBytes());
        assertTrue(aromaBack.on);
        assertEquals(300, aromaBack.hue);
        assertEquals(80, aromaBack.dim);
    }

    @Test
    public void aSousVideRecipeIsReadFromTheFourBytesItIsSentIn() {
        com.gardaria.gourmia.api.commands.gsv140.CmdRecipe back = new com.gardaria.gourmia.api.commands.gsv140.CmdRecipe();
        back.parseBytes(new com.gardaria.gourmia.api.commands.gsv140.CmdRecipe(5).getBytes());
        assertEquals(5, back.recipe);
    }
}
