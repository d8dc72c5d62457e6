/*
 * Declares the calls fragments make into their host: toolbar setup, start and stop commands for
 * cooker, tea and coffee devices, coffee schedules, LED and Wi-Fi reset commands, state queries, a
 * raw Command send and a database refresh. Most calls take the DiscoveredDevice they address.
 */
package com.gardaria.gourmia.ui.main;

import android.support.v7.widget.Toolbar;

import com.gardaria.gourmia.ui.main.devices.coffee.adapters.ScheduleItem;
import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

public interface OnFragmentInteractionListener {

    void setToolbar(Toolbar toolbar);

    void sendStartCookFromManual(DiscoveredDevice device, int mode, int cookTime, float cookTemperature);

    void sendStopCookFromManual(DiscoveredDevice device);

    /**
     * Recipe starts name a device type and a recipe id rather than a device. They take the
     * temperature as an int, unlike the float of the manual cooker start.
     */
    void sendStartCookFromRecipe(int deviceType, int recipeId, int program, int cookTime, int cookTemperature);

    void sendStartTeaFromManual(DiscoveredDevice device, int strength);

    /**
     * The two overloads differ in setting either a strength or a time and temperature.
     */
    void sendStartTeaFromManual(DiscoveredDevice device, int time, int temperature);

    /**
     * Same split as the manual tea start: strength, or time and temperature.
     */
    void sendStartTeaFromRecipe(int recipeId, int strength);

    void sendStartTeaFromRecipe(int recipeId, int time, int temperature);

    void sendStartCoffeeFromManual(DiscoveredDevice device, int mode, int strength, int cups);

    void sendStopCoffeeFromManual(DiscoveredDevice device);

    void sendAddCoffeeSchedule(DiscoveredDevice device, ScheduleItem item);

    void sendRemCoffeeSchedule(DiscoveredDevice device, ScheduleItem item);

    void sendStopTeaFromManual(DiscoveredDevice device);

    void updateDatabase();

    void sendCommand(DiscoveredDevice device, Command command);

    void sendResetWifi(String mac);

    void sendLedInfo(DiscoveredDevice device, int button, int value);

    void getCoffeeState(DiscoveredDevice device);

    void getCookerState(DiscoveredDevice device);
}
