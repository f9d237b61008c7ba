package com.talvator.common.statemachine;

import com.talvator.common.AssertionHelper;
import com.talvator.common.IRunnableQueue;

import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a finite state machine for state transitions
 * @param <TState> The state type.
 */
public final class StateMachine<TState> {
	
	private final Object stateLock;
	
	private TState currentState;
	
	private final Dictionary<TState, StateConfiguration<TState>> stateConfigurationByState;
	
	private final List<IStateMachineListener<TState>> listeners;
	
	private final IRunnableQueue stateTransitionQueue;
	
	/**
	 * Initializes a new {@link StateMachine} instance.
	 * @param currentState The initial state for the state machine
	 * @param stateConfigurationByState The state configurations used to define which states are transitionable.
	 * @param stateTransitionQueue The queue for running the state transition listener notifications.
	 */
	public StateMachine(TState currentState, Dictionary<TState, StateConfiguration<TState>> stateConfigurationByState, IRunnableQueue stateTransitionQueue) {
		this.stateLock = new Object();
		AssertionHelper.notNull(stateConfigurationByState, "stateConfigurationByState");
		
		this.currentState = currentState;
		this.stateConfigurationByState = stateConfigurationByState;
		this.listeners = new CopyOnWriteArrayList<IStateMachineListener<TState>>();
		this.stateTransitionQueue = stateTransitionQueue;
	}
	
	/**
	 * Sets the listener to receive notifications when the state changes within the state machine
	 * @param listener The state machine listener.
	 */
	public void setListener(IStateMachineListener<TState> listener) {
		AssertionHelper.notNull(listener, "listener");
		this.listeners.add(listener);
	}
	
	/**
	 * Removes the state machine listener from receiving any more notifications about state changes.
	 * @param listener The state machine listener to remove.
	 * @return True if the listener was removed, false otherwise.
	 */
	public boolean removeListener(IStateMachineListener<TState> listener) {
		AssertionHelper.notNull(listener, "listener");
		return this.listeners.remove(listener);
	}
	
	/**
	 * Gets the current state.
	 */
	public TState getState() {
		synchronized(this.stateLock) {
			return this.currentState;
		}
	}
	
	/**
	 * Transitions to the next state for the state machine if the transition is valid.
	 * @param nextState The next state to transition to.
	 * @return True if the transition was completed, false otherwise.
	 */
	public boolean transition(TState nextState) {
		return this.transition(nextState, null, null);
	}
	
	/**
	 * Transition to the next state for the state machine if transition is valid.
	 * @param nextState The next state to transition to.
	 * @param runnable An optional procedure to run synchronously in the state transition.
	 * @param metadata Optional metadata to pass through to state transition listeners.
	 * @return True if the transition was completed, false otherwise.
	 */
	public boolean transition(TState nextState, Runnable runnable, Object metadata) {
		synchronized(this.stateLock) {
		
			TState previousState = this.currentState;

			StateConfiguration<TState> stateConfiguration = this.stateConfigurationByState.get(this.currentState);
			if (stateConfiguration == null) { 
				return false;
			}
			
			if (!stateConfiguration.transitionIsValid(nextState)) {
				return false;
			}
			
			if (previousState.equals(nextState)) {
				return false;
			} else {
				this.currentState = nextState;
				
				if (runnable != null) {
					this.stateTransitionQueue.enqueue(runnable);
				}
				
				this.stateTransitionQueue.enqueue(new NotifyStateTransitionAction(previousState, nextState, metadata, this.listeners));
			}
		}
		
		stateTransitionQueue.runQueuedRunnables();
		
		return true;
	}
	
	private final class NotifyStateTransitionAction implements Runnable {

		private final TState previousState;
		
		private final TState nextState;
		
		private final Object metadata;
		
		private final List<IStateMachineListener<TState>> listeners;
		
		/**
		 * Initializes a new {@link NotifyStateTransitionAction} instance.
		 * @param previousState The previous state.
		 * @param nextState The next (current) state.
		 * @param metadata Optional metadata to pass through to the listeners.
		 * @param listeners The list of listeners to notify about a state transition.
		 */
		public NotifyStateTransitionAction(TState previousState, TState nextState, Object metadata, List<IStateMachineListener<TState>> listeners) {
			this.previousState = previousState;
			this.nextState = nextState;
			this.metadata = metadata;
			this.listeners = listeners;
		}
		
		@Override
		public void run() {
			for (IStateMachineListener<TState> listener : this.listeners) {
				listener.stateChanged(this.previousState, this.nextState, this.metadata);
			}
		}
	}
}
