package com.gardaria.gourmia.ui.main.devices.coffee;

import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleRemove;
import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleSet;
import com.gardaria.syncleolib.commands.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The byte layouts the coffee machine's brew and schedule commands travel in. */
@RunWith(RobolectricTestRunner.class)
public class CoffeeCommandsTest {

    @Test
    public void aScheduleIsAu16IndexA64ByteNameThenDaysTimeAndBrew() {
        byte[] bytes = new CmdScheduleSet(700, "Café", 7, 30, 0x9F, 1, 2, 6).getBytes();

        assertEquals(72, bytes.length);
        assertEquals("index, low byte first", (byte) 0xBC, bytes[0]);
        assertEquals((byte) 0x02, bytes[1]);
        byte[] name = new byte[64];
        byte[] cafe = "Café".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(cafe, 0, name, 0, cafe.length);
        assertArrayEquals("every byte of the name, zero padded", name, Arrays.copyOfRange(bytes, 2, 66));
        assertArrayEquals("days, hours, minutes, source, strength, cups",
                new byte[]{(byte) 0x9F, 7, 30, 1, 2, 6}, Arrays.copyOfRange(bytes, 66, 72));

        CmdScheduleSet back = new CmdScheduleSet();
        back.parseBytes(bytes);
        assertEquals(700, back.index);
        assertArrayEquals(name, back.name);
        assertEquals((byte) 0x9F, back.days);
        assertEquals("sched/700", back.getTopic());
        assertEquals(0x40, back.getType());

        assertEquals("a name is cut at 64 bytes", 72, new CmdScheduleSet(1, new String(new char[80]).replace('\0', 'x'), 0, 0, 0, 0, 0, 0).getBytes().length);

        CmdScheduleRemove remove = new CmdScheduleRemove();
        remove.parseBytes(new CmdScheduleRemove(700).getBytes());
        assertArrayEquals(new byte[]{(byte) 0xBC, 0x02}, new CmdScheduleRemove(700).getBytes());
        assertEquals(700, remove.index);
        assertEquals(0x41, remove.getType());
    }

    @Test
    public void aScheduleTravelsOverMqttAsJsonWithItsEnableBitAndDays() {
        CmdScheduleSet sent = new CmdScheduleSet(12, "Wake up", 6, 45, 0x80 | 0x41, 0, 2, 8);
        String json = new String(sent.getMqttBytes());
        assertEquals("{\"enable\":true,\"name\":\"Wake up\",\"hour\":6,\"minute\":45,"
                + "\"repeat\":[true,false,false,false,false,false,true],\"state\":{\"source\":0,\"strength\":2,\"cups\":8}}", json);

        CmdScheduleSet back = new CmdScheduleSet(12);
        back.parseMqttBytes(json.getBytes());
        assertArrayEquals(sent.getBytes(), back.getBytes());
    }

    @Test
    public void aScheduleWithoutRepeatDaysReadsAsNoDaysAndAnEmptyOneAsNothingSet() {
        CmdScheduleSet back = new CmdScheduleSet(12);
        back.parseMqttBytes(("{\"enable\":true,\"name\":\"Once\",\"hour\":6,\"minute\":45,"
                + "\"state\":{\"source\":0,\"strength\":2,\"cups\":8}}").getBytes());
        assertEquals("only the enable bit", (byte) 0x80, back.days);
        assertEquals(6, back.hours);
        assertEquals(8, back.cups);

        back.parseMqttBytes(new byte[0]);
        assertEquals(0, back.days);
        assertEquals(0, back.cups);
    }

    @Test
    public void brewSettingsAreOneByteEachWithTheirCodesAndTopics() {
        Command[] gwc4750 = {new com.gardaria.gourmia.api.commands.gwc4750.CmdCoffeeType(1), new com.gardaria.gourmia.api.commands.gwc4750.CmdProcess(1),
                new com.gardaria.gourmia.api.commands.gwc4750.CmdProgram(1), new com.gardaria.gourmia.api.commands.gwc4750.CmdCoffeeCups(6)};
        Command[] gcm1120 = {new com.gardaria.gourmia.api.commands.gcm1120.CmdCoffeeType(1), new com.gardaria.gourmia.api.commands.gcm1120.CmdProcess(1),
                new com.gardaria.gourmia.api.commands.gcm1120.CmdProgram(1), new com.gardaria.gourmia.api.commands.gcm1120.CmdCoffeeCups(6)};
        String[] topics = {"mode", "brew", "strength", "cups"};
        String[][] texts = {{"ground", "start", "medium", "6"}, {"ground", "start", "strong", "6"}};
        Command[][] both = {gwc4750, gcm1120};
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < 4; i++) {
                Command c = both[p][i];
                assertEquals(i + 1, c.getType());
                assertEquals(topics[i], c.getTopic());
                assertArrayEquals(new byte[]{(byte) (i == 3 ? 6 : 1)}, c.getBytes());
                assertEquals(texts[p][i], new String(c.getMqttBytes()));
            }
        }
        assertEquals(2, new com.gardaria.gourmia.api.commands.gcm1108.CmdProcess(1).getType());
        assertArrayEquals(new byte[]{0}, new com.gardaria.gourmia.api.commands.gcm1108.CmdProcess(0).getBytes());
        assertEquals("stop", new String(new com.gardaria.gourmia.api.commands.gcm1108.CmdProcess(0).getMqttBytes()));
    }
}
