// Stand-in for Forge's ServerAboutToStartEvent (stubs/): posted by the stand-in server before it takes logins.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}
