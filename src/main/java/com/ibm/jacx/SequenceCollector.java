package com.ibm.jacx;

import any.common.CollectorException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/** Sequence Collector<br>
 * Processes a sequence of activities and serves as their collector context.<br>
 */
public abstract class SequenceCollector extends AbstractCollector implements CollectorContext{

 	private static final Logger log = Logger.getLogger(SequenceCollector.class);
	private static final String M_INIT = "init() - ";
	// public properties --------------
	/** Context parameter described by this name holds the incidents message */
	public static final String CTXT_INCIDENTS_MESSAGE = "CTXT_INCIDENTS_MESSAGE";
	
	/** Context parameter described by this name holds the parameters map
	 */
	public static final String CTXT_PARAMS_MAP = "CTXT_PARAMS_MAP";
	public static final String INCIDENT_ERROR = "ERROR";
	public static final String INCIDENT_INFO = "INFO";

	/**
	 * List of activities which must be processed.
	 * 
	 * @return returns a null object if there are no activities
	 */
	protected abstract List getActivities();
	
	private HashMap context;
	
	/**
	 * initLog4j runs in the constructor, so getClass() already yields the concrete subclass when
	 * the config path is built.
	 */
	protected SequenceCollector(){
		context = new HashMap();
		initLog4j();
	}
	
	/**
	 * initialize sequence collector - initializes every registered activity
	 * 
	 */
	protected void init()throws IOException, CollectorException{
		if(log.isDebugEnabled())
			log.debug(M_INIT + (getActivities()==null?"no collector activities registerd":getActivities().size()+" activities registered"));
		if(getActivities()==null)
			return;
		Iterator itor = getActivities().iterator();
		Activity ac = null;
		while(itor.hasNext()){
			ac = (Activity)itor.next();
			// Every activity receives this collector as its context, so they all share one
			// attribute map.
			ac.init(this);
		}
	}
	
	/**
	 * Backed by an unsynchronized HashMap; null keys and values are allowed.
	 */
	public Object getAttribute(String key){
		return context.get(key);
	}
	
	public void removeAttribute(String key){
		context.remove(key);
	}
	
	public void setAttribute(String key, Object value){
		context.put(key, value);
	}
}
