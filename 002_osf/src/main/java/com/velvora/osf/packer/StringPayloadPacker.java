/*
 * Converts a service message to a string payload and back; both directions take the call context
 * and report failures as OSFException.
 */
package com.velvora.osf.packer;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;

public interface StringPayloadPacker
{
  public String pack(OsfServiceMessage<?> message, OSFContext session)
    throws OSFException;

  public OsfServiceMessage<?> unpack(String payload, OSFContext session)
    throws OSFException;
}
