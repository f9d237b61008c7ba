package com.talvator.common.statemachine;

import java.util.HashSet;

/**
 * Represents a state configuration for the state machine.
 * @param <TState> The type of state for the state machine.
 */
public final class StateConfiguration<TState> {
	
	private final HashSet<TState> transitionableStates;
	
	/**
	 * Initializes a new {@link StateConfiguration} instance.
	 */
	public StateConfiguration() {
		this.transitionableStates = new HashSet<TState>();
	}
	
	/**
	 * Whilst this configuration is the active configuration on the current {@link StateMachine} then the
	 * specified state is an allowable transition state.
	 * @param state The allowable state.
	 * @return The current state machine configuration.
	 */
	public StateConfiguration<TState> canTransition(TState state) {
		this.transitionableStates.add(state);
		return this;
	}
	
	/**
	 * Checks whether transition to a specified state is valid for this configuration.
	 * @param nextState The state to transition to.
	 * @return True if the transition to a specified state is valid for this configuration, false otherwise.
	 */
	public boolean transitionIsValid(TState nextState) {
		return this.transitionableStates.contains(nextState);
	}
}
