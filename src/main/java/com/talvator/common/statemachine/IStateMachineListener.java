package com.talvator.common.statemachine;

/** 
 * Represents a listener for state changes on a particular {@link StateMachine}.
 * @param <T> The model object of the {@link StateMachine} representing the state.
 */
public interface IStateMachineListener<T> {
	
	/**
	 * Called when the {@link StateMachine} state changes.
	 * @param previousState The previous state.
	 * @param nextState The next (current) state.
	 * @param metadata Optional metadata to pass through to the listener.
	 */
	public void stateChanged(T previousState, T nextState, Object metadata);
}
