package com.talvator.common.statemachine;

import com.talvator.common.AssertionHelper;
import com.talvator.common.IRunnableQueue;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Represents a factory for building state machines for a specified state type.
 * @param <TState> The type of state for the state machine.
 */
public final class StateMachineFactory<TState> {
	
	private final TState defaultState;
	
	private final Dictionary<TState, StateConfiguration<TState>> stateConfigurationByState;
	
	/**
	 * Initializes a new {@link StateMachineFactory} instance.
	 * @param defaultState The default initial state for the {@link StateMachine}.
	 */
	public StateMachineFactory(TState defaultState) {
		this.defaultState = defaultState;
		this.stateConfigurationByState = new Hashtable<TState, StateConfiguration<TState>>();
	}
	
	/**
	 * When the state machine is in the specified state it will have the returned state configuration.
	 * @param state The base state that will have the configuration associated to it.
	 * @return The state configuration for the specified base state.
	 */
	public StateConfiguration<TState> when(TState state) {
	
		StateConfiguration<TState> stateMachineConfiguration = this.stateConfigurationByState.get(state);
		
		if (stateMachineConfiguration != null) {
			return stateMachineConfiguration;
		}
		
		StateConfiguration<TState> newStateConfiguration = new StateConfiguration<TState>();
		
		this.stateConfigurationByState.put(state, newStateConfiguration);
		
		return newStateConfiguration;
	}
	
	/**
	 * Creates a state machine configured by the factory.
	 * @param stateTransitionQueue A queue for notifying state transition listeners.
	 * @return The state machine configured by the factory.
	 */
	public StateMachine<TState> createStateMachine(IRunnableQueue stateTransitionQueue) {
		AssertionHelper.notNull(stateTransitionQueue, "stateTransitionExecutor");
		return new StateMachine<TState>(this.defaultState, this.stateConfigurationByState, stateTransitionQueue);
	}
}
