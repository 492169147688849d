/*
 * Screen kinds. A handler's kind crosses parcels by its constant name, so renaming a constant
 * stops parcelled handlers from being read back.
 */
package com.lanmetra.thechurchapp.handlers.common;

/**
 * The kind of screen a NavigationHandler stands for, kept in NavigationHandler.type.
 */
public enum HandlerType
{
	Bible,
	BlockPage,
	Chat,
	DynamicMedia,
	EventDetail,
	Giving,
	Groups,
	Home,
	Inbox,
	Locations,
	MediaDetail,
	MediaList,
	PDF,
	PlayVideo,
	Reader,
	Schedule,
	Search,
	Settings
}
