/*
 * Base for the script-facing bridge objects. It keeps the id and tag set by setIdentity and passes
 * them with every native call, so subclasses supply only the target function, payload and behavior
 * flags.
 */
package com.solvetra.jsi.JSIExtra;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;

public abstract class JSIExtraAdvance extends BaseExtension {
    private long objectId = 0;
    private long objectTag = 0;

    public JSIExtraAdvance(){}

    public final void setIdentity(long id, long tag) { objectId = id; objectTag = tag; }

    public long getObjectId() {return objectId;}

    protected int callNativeWithArgument(AbstractLayer.Extra.Function callTarget, Object[] callPayload, AbstractLayer.Extra.Argument argument, int behavior) {
        // Always ORs 8 into the caller's behavior flags before passing the argument on.
        return AbstractLayer.Extra.NativeCallFunction(this.objectId, this.objectTag, callTarget, callPayload, argument, behavior | 8);
    }

    protected int callNative(AbstractLayer.Extra.Function callTarget, Object[] callPayload, int behavior) {
        return AbstractLayer.Extra.NativeCallFunction(this.objectId, this.objectTag, callTarget, callPayload, null, behavior);
    }

    protected int interruptEvaluate(String origin, String mime) {return AbstractLayer.Extra.NativeInterruptEvaluate(this.objectId, origin, mime); }

    public int invokeFunction(boolean async, AbstractLayer.Extra.Function callTarget, Object...callPayload) {

        // Async picks behavior 1 and sync picks 5, e.g. invokeFunction(false, f, x) calls
        // callNative(f, {x}, 5); the native call's return value comes back as the request id.
        int requestId = callNative(callTarget, callPayload, async ? 1 : 5);

        return requestId;
    }

}
