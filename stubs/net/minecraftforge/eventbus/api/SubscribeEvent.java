// Stand-in for Forge's @SubscribeEvent (stubs/): marks an event handler, kept at run time for the stand-in server.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SubscribeEvent {
}
