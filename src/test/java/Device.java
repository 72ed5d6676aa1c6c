/*
 * Sets up a headless MicroEmulator device the first time start is called, so that later code can
 * create MIDlets, canvases and images without a window. Because start is synchronized and guarded
 * by a static flag, any number of test classes can call it from their setup methods.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * A headless MicroEmulator device, set up once, as MicroEmulator's own headless start does.
 */
public class Device {
    private static boolean ready;

    public static synchronized void start() throws Exception {
        if (ready)
            return;
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field, so reflection opens it to call
        // initParams with no arguments and the default device description.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(headless)).initParams(new ArrayList(),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                            true, false),
            J2SEDevice.class);
        // This is set only after initParams returns, so a setup that throws is tried again on the
        // next call.
        ready = true;
    }
}
