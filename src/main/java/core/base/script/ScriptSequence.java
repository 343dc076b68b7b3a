package core.base.script;

import java.util.ArrayList;

import core.lib.script.Script;

/**
 * Runs its scripts one after the other, each once the one before has finished, and finishes after
 * the last.
 */
public class ScriptSequence extends Script {
    private final ArrayList<Script> scripts = new ArrayList<>();
    private int index;

    public void add(Script script) {
        scripts.add(script);
    }

    public int size() {
        return scripts.size();
    }

    @Override
    protected void doStart() {
        // Starts at -1 so next() begins with the first script; a restart runs the sequence from
        // the beginning.
        index = -1;
        next();
    }

    private void next() {
        index++;
        if (index >= scripts.size()) {
            // An empty sequence finishes as soon as it starts.
            finish();
            return;
        }
        // A sub-script cancelled on its own still moves the sequence on; one cancelled by this
        // sequence's finish does not, because its listener is dropped first.
        runSubScript(scripts.get(index), s -> next());
    }
}
