/* Stand-in for the Introscope agent (see README): one traced call, shared by the tracers of its method. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

import java.util.HashMap;
import java.util.Map;

public final class InvocationData {

    private final Object fInvocationObject;
    private final Object[] fParameters;
    private final ProbeInformation fProbeInformation;
    private final Map<Object, Object> fValues = new HashMap<Object, Object>();
    private final Map<Integer, String> fComponentNames = new HashMap<Integer, String>();
    private final Map<Integer, IIntegerFluctuatingCounterDataAccumulator> fCounters =
            new HashMap<Integer, IIntegerFluctuatingCounterDataAccumulator>();
    private String fComponentName;
    private long fStartTime = -1;
    private long fStartNanos;
    private long fFinishTime = -1;
    private long fFinishNanos;
    private boolean fResultAvailable;
    private Object fReturnValue;
    private Throwable fThrown;
    private IInvocationDataParameterCallback fParameterCallback;

    public InvocationData(Object invocationObject, Object[] parameters, ProbeInformation probeInformation) {
        fInvocationObject = invocationObject;
        fParameters = parameters;
        fProbeInformation = probeInformation;
    }

    public Object getInvocationObject() { return fInvocationObject; }
    public int getInvocationParameterCount() { return fParameters.length; }
    public Object getInvocationParameterAsObject(int index) { return fParameters[index]; }
    public ProbeInformation getProbeInformation() { return fProbeInformation; }

    public Object get(Object key) { return fValues.get(key); }
    public Object put(Object key, Object value) { return fValues.put(key, value); }

    public void setComponentName(String name) { fComponentName = name; }
    public void setComponentNameAt(String name, int tracerIndex) { fComponentNames.put(tracerIndex, name); }
    public String getComponentNameAt(int tracerIndex) { return fComponentNames.get(tracerIndex); }

    /** A component name the agent gave the call before any tracer named it: the stand-in never gives one. */
    public String getOriginalComponentName() { return null; }

    public void setCounterAt(IIntegerFluctuatingCounterDataAccumulator counter, int tracerIndex) { fCounters.put(tracerIndex, counter); }
    public IIntegerFluctuatingCounterDataAccumulator getCounterAt(int tracerIndex) { return fCounters.get(tracerIndex); }

    public void storeWallClockStartTime() {
        fStartTime = System.currentTimeMillis();
        fStartNanos = System.nanoTime();
    }

    public long getWallClockStartTime() { return fStartTime; }
    public long getWallClockFinishTime() { return fFinishTime; }

    /** Nanoseconds from the stored start to the finish (or to now while the call runs); -1 before a start is stored. */
    public long getWallClockElapsedTimeNanos() {
        if (fStartTime == -1) {
            return -1;
        }
        return (fFinishTime == -1 ? System.nanoTime() : fFinishNanos) - fStartNanos;
    }

    public long getWallClockElapsedTime() {
        long nanos = getWallClockElapsedTimeNanos();
        return nanos < 0 ? nanos : nanos / 1000000L;
    }

    public int getWallClockElapsedTimeAsInt() { return (int) getWallClockElapsedTime(); }

    /** The agent records how the traced method ended: its (boxed) result, or what it threw. */
    public void setMethodResult(Object returnValue) {
        fResultAvailable = true;
        fReturnValue = returnValue;
    }

    public void setThrownException(Throwable thrown) { fThrown = thrown; }

    public void storeWallClockFinishTime() {
        fFinishTime = System.currentTimeMillis();
        fFinishNanos = System.nanoTime();
    }

    public boolean hasMethodResultAvailable() { return fResultAvailable; }
    public Object getInvocationReturnValueAsObject() { return fReturnValue; }
    public boolean hasInvocationThrownException() { return fThrown != null; }
    public Throwable getInvocationThrownException() { return fThrown; }

    public void setParameterCallback(IInvocationDataParameterCallback callback) { fParameterCallback = callback; }
    public boolean isParameterCallbackInitialized() { return fParameterCallback != null; }
    public IInvocationDataParameterCallback getParameterCallback() { return fParameterCallback; }

    public String toString() {
        ProbeIdentification probe = fProbeInformation.getProbeIdentification();
        return probe.getRuntimePackageAndClassName() + "." + probe.getProbeMethodName()
                + (fComponentName == null ? "" : " as " + fComponentName);
    }
}
