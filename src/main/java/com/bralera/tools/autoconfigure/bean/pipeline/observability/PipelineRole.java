/*
 * Direction of a pipeline endpoint; its lowercased name becomes the direction value in health
 * details and metric tags.
 */
package com.bralera.tools.autoconfigure.bean.pipeline.observability;

public enum PipelineRole {
	SUBSCRIBER,
	PUBLISHER
}
