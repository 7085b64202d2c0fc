package com.elderix.sdk.debug;

// Receives each raw SDK event line that DebugClient streams to the debug server
public interface RawMessageListener
{
	public void onRawMessage(String message);
}
