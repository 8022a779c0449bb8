/*
 * Reads thermometers from the cloud service by HTTP GETs against a base address kept in the
 * default shared preferences, and parses each body with Gson. get builds the URL and raises
 * CloudException on any status other than 200 or on an I/O error; in every case it disconnects.
 * fetchDevices, fetchState and fetchPacketTimes map the returned JSON onto CloudDeviceInfo,
 * DeviceState and a list of times.
 */
package app.ble.gatt;

import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The cloud service over HTTP and JSON, at the address in the setting CLOUD_URL:
 * GET devices gives [{id, label}], GET devices/{id}/state gives {unit ("C" or "F"), updated,
 * settings (times in ms), reportInterval (s), sensors: [{name, value, time}]}, GET packets gives
 * the times of the packets received since the last call.
 */
class CloudApiImpl implements CloudApi {
    static final String CLOUD_URL = "app.ble.gatt.CLOUD_URL";

    private String getBaseUrl() {
        // An unset setting gives the empty string, which isReady reads as not configured.
        String url = PreferenceManager.getDefaultSharedPreferences(DeviceRegistry.getContext()).getString(CLOUD_URL, "");
        // Adds a trailing slash so that paths can be appended: an address ending in "api" comes
        // back ending in "api/", and an empty address stays empty.
        return url.isEmpty() || url.endsWith("/") ? url : url + "/";
    }

    private JsonElement get(String path) throws CloudException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
            try {
                // getResponseCode performs the request; an error status is raised as a
                // CloudException carrying that status, and the finally block still disconnects.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new CloudException(status, "Cloud answered " + status + " to " + path);
                }
                try (InputStream in = connection.getInputStream()) {
                    return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // I/O failures become a CloudException with status 0, which sets them apart from HTTP
            // statuses.
            throw new CloudException(0, e);
        }
    }

    @Override
    public boolean isReady() {
        return !getBaseUrl().isEmpty();
    }

    @Override
    public List<CloudDeviceInfo> fetchDevices() throws CloudException {
        List<CloudDeviceInfo> devices = new ArrayList<>();
        for (JsonElement element : get("devices").getAsJsonArray()) {
            JsonObject device = element.getAsJsonObject();
            devices.add(new CloudDeviceInfo(device.get("id").getAsString(), device.get("label").getAsString()));
        }
        return devices;
    }

    @Override
    public DeviceState fetchState(CloudDevice device) throws CloudException {
        // The device's name serves as its id in the path.
        JsonObject json = get("devices/" + device.getName() + "/state").getAsJsonObject();
        JsonArray sensors = json.getAsJsonArray("sensors");
        DeviceState state = new DeviceState();
        // The count is set and the sensor storage resized before any per-sensor setter below runs.
        state.setSensorCount(sensors.size());
        state.resizeSensors();
        // Any unit other than exactly "F" is taken as Celsius.
        state.setUnit("F".equals(json.get("unit").getAsString())
                ? ThermalDevice.TemperatureUnit.FAHRENHEIT : ThermalDevice.TemperatureUnit.CELSIUS);
        state.setUpdateDate(new Date(json.get("updated").getAsLong()));
        state.setSettingsDate(new Date(json.get("settings").getAsLong()));
        state.setReportInterval(json.get("reportInterval").getAsInt());
        for (int i = 0; i < sensors.size(); i++) {
            JsonObject sensor = sensors.get(i).getAsJsonObject();
            state.setSensorName(i, sensor.get("name").getAsString());
            state.setSensorReading(i, new SensorBase.SensorValue(sensor.get("value").getAsFloat(), sensor.get("time").getAsLong()));
        }
        return state;
    }

    @Override
    public void fetchPacketTimes(CloudAdapter adapter, List<Long> packetTimes) throws CloudException {
        for (JsonElement time : get("packets").getAsJsonArray()) {
            // Times are appended after whatever the caller's list already holds.
            packetTimes.add(time.getAsLong());
        }
    }
}
