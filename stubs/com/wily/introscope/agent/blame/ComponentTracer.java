/* Stand-in for the Introscope agent (see README): each thread's stack of blame components, the parameters its
   transaction trace collects, and the correlation id it carries from one process to the next. */
package com.wily.introscope.agent.blame;

import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentTracer {

    /** One blame component on a thread's stack. */
    public static final class Frame {
        private final String fName;
        private boolean fError;
        private final Map<String, String> fParameters = new LinkedHashMap<String, String>();

        Frame(String name) {
            fName = name;
        }

        public boolean isError() {
            return fError;
        }

        public Map<String, String> getParameters() {
            return fParameters;
        }
    }

    private static final class Transaction {
        private final List<Frame> fStack = new ArrayList<Frame>();
        private String fCorrelationId;
        private boolean fIncoming;
    }

    private final ThreadLocal<Transaction> fTransactions = new ThreadLocal<Transaction>() {
        protected Transaction initialValue() {
            return new Transaction();
        }
    };

    public BlameStackSnapshot getSnapshot(String name) {
        List<String> names = new ArrayList<String>();
        for (Frame frame : fTransactions.get().fStack) {
            names.add(frame.fName);
        }
        names.add(name);
        return new BlameStackSnapshot(names.toArray(new String[names.size()]));
    }

    public void addComponent(String name) {
        fTransactions.get().fStack.add(new Frame(name));
    }

    /** Pops the named component and everything above it; the transaction ends with its last component. */
    public Frame removeComponent(String name) {
        Transaction transaction = fTransactions.get();
        List<Frame> stack = transaction.fStack;
        Frame removed = null;
        for (int i = stack.size() - 1; i >= 0 && removed == null; i--) {
            if (stack.get(i).fName.equals(name)) {
                removed = stack.get(i);
                stack.subList(i, stack.size()).clear();
            }
        }
        if (stack.isEmpty()) {
            fTransactions.remove();
        }
        return removed;
    }

    /** The names of the components on this thread's stack, outermost first. */
    public List<String> getComponentNames() {
        List<String> names = new ArrayList<String>();
        for (Frame frame : fTransactions.get().fStack) {
            names.add(frame.fName);
        }
        return names;
    }

    public void noteBoundaryError() {
        Frame top = top();
        if (top != null) {
            top.fError = true;
        }
    }

    public void addCorrelationParameter(String key, String value) {
        addExtraParameter(key, value);
    }

    public void addExtraParameter(String key, String value) {
        Frame top = top();
        if (top != null) {
            top.fParameters.put(key, value);
        }
    }

    /** A transaction that came in correlated from another process is traced on into the next one. */
    public boolean shouldCurrentTraceBePropagated() {
        return fTransactions.get().fIncoming;
    }

    public CrossProcessDataCache getCrossProcessDataCache() {
        return new CrossProcessDataCache();
    }

    /** The correlation id of this thread's transaction, made when first asked for. */
    public String getCorrelationId() {
        Transaction transaction = fTransactions.get();
        if (transaction.fCorrelationId == null) {
            transaction.fCorrelationId = CorrelationId.newId();
        }
        return transaction.fCorrelationId;
    }

    /** This thread's transaction continues the one that sent the given correlation id. */
    public void setIncomingCorrelationId(String id) {
        Transaction transaction = fTransactions.get();
        transaction.fCorrelationId = id;
        transaction.fIncoming = true;
    }

    private Frame top() {
        List<Frame> stack = fTransactions.get().fStack;
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** The data the agent sends along with an outgoing call. */
    public static final class CrossProcessDataCache {
        public CorrelationId getOutgoingSerializableInstance() {
            return new CorrelationId(CorrelationId.newId(), false);
        }
    }
}
